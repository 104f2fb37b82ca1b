/*
 * Pairs a user id with a login session string, both nullable.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class WBScopeInfo {
    var userid: String? = null
    var loginsession: String? = null
}
