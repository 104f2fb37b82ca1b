package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One place that a postcode query locates (an item of QueryPostcodeResult's locatelist). No field of it is read by the app yet.
 */
public class PostCodeLocateInfo {
}
