/*
 * Open base of four nullable device identity fields, inherited by the device status and push
 * status classes.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

open class SubscribeDeviceInfo {
    var pid: String? = null
    var devSession: String? = null
    var gatewayId: String? = null
    var endpointId: String? = null
}
