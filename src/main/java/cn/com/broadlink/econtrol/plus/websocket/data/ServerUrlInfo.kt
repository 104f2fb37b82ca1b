/*
 * Holds a list of server URL strings, empty rather than null by default.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class ServerUrlInfo {
    var url: List<String> = ArrayList()
}
