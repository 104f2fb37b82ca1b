/*
 * Holds a list of device status entries, empty rather than null by default.
 */
package cn.com.broadlink.econtrol.plus.websocket.data

class DataDeviceListStatusInfo {
    var devList: List<DataDeviceStatusInfo> = ArrayList()
}
