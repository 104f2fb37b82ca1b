/*
 * Holds the families to subscribe to, defaulting to an empty list.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class DataSubscibeScene {
    var familyList: List<SubscribeFamilyInfo> = ArrayList()
}
