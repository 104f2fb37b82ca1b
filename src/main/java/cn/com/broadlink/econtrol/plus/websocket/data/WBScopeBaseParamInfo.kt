/*
 * Open base giving outgoing parameter messages a message id and type.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

open class WBScopeBaseParamInfo {
    var messageid: String? = null
    var msgtype: String? = null
}
