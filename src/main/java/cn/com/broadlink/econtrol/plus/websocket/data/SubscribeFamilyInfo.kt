/*
 * Names one family by its id, which stays null until set.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class SubscribeFamilyInfo {
    var familyId: String? = null
}
