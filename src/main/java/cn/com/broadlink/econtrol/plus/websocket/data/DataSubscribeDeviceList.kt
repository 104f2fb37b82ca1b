/*
 * Holds the devices to subscribe to, defaulting to an empty list.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class DataSubscribeDeviceList {
    var devList: List<SubscribeDeviceInfo> = ArrayList()
}
