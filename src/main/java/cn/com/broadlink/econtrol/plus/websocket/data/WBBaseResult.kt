/*
 * Models an incoming message envelope whose payload stays a JSONObject until dataInfo converts it.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

class WBBaseResult {


    var messageid: String? = null
    var topic: String? = null
    var msgtype: String? = null
    var data: JSONObject? = null

    fun <T> dataInfo(clazz: Class<T>?): T? {
        // Yields null when payload or class is missing; otherwise re-serializes and parses.
        return if (data != null && clazz != null) {
            JSON.parseObject(data.toString(), clazz)
        } else {
            null
        }
    }
}
