package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One binding of a device under a third-party account (an item of QueryThridDeviceBoundInfoResult). No field of it is read by the app yet.
 */
public class ThridDeviceBoundInfo {
}
