package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One air conditioner code set that the cloud recognised (an item of RmCloudAcRecognizeResult). No field of it is read by the app yet.
 */
public class RmCloudAcRecognizeInfo {
}
