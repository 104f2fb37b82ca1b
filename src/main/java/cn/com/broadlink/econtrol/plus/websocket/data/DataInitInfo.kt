/*
 * Carries a single relay rule string, which stays null until assigned.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class DataInitInfo {
    var relayrule: String? = null
}
