/*
 * Outgoing parameter message adding user scope, a topic and a payload of type T.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class WBScopeParamInfo<T> : WBScopeBaseParamInfo() {
    var scope: WBScopeInfo? = null
    var data: T? = null
    var topic: String? = null
}
