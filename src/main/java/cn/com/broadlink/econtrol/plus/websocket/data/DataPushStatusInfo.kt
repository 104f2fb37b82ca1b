/*
 * Extends the device identifiers with a status payload kept as plain text, not parsed JSON.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class DataPushStatusInfo : SubscribeDeviceInfo() {
    var data: String? = null
}
