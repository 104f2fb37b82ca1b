package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The city and weather data of QueryRmCityInfoResult. No field of it is read by the app yet.
 */
public class RmCityInfo {
}
