/*
 * Adds a raw JSON status object to the inherited device identifiers; null until assigned.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

import com.alibaba.fastjson.JSONObject

/**
 * @ClassName DataDeviceStatusInfo
 * @Description 订阅设备返回状态
 */
class DataDeviceStatusInfo : SubscribeDeviceInfo() {
    var data: JSONObject? = null
}
