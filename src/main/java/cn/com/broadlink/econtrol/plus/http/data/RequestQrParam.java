package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The base of the QR code requests (RequestQrMasterParam). No field of it is read by the app yet.
 */
public class RequestQrParam {
}
