package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

import java.util.List;

/**
 * One family's data as the app server returns it for a version check (one entry of the
 * "allinfo" answer): the family's state against the version the app sent (0: unchanged,
 * 1: updated, 2: deleted) and, when updated, the family, its rooms, modules, the modules' device
 * commands and its devices, in the shape of the app's own tables.
 */
public class FamilyDataInfo {

    private int familystate;
    private BLFamilyInfo familyinfo;
    private List<BLRoomInfo> roominfo;
    private List<BLModuleInfo> moduleinfo;
    private List<BLModuleDevInfo> moduledev;
    private List<BLDeviceInfo> deviceinfo;

    public int getFamilystate() {
        return familystate;
    }

    public void setFamilystate(int familystate) {
        this.familystate = familystate;
    }

    public BLFamilyInfo getFamilyinfo() {
        return familyinfo;
    }

    public void setFamilyinfo(BLFamilyInfo familyinfo) {
        this.familyinfo = familyinfo;
    }

    public List<BLRoomInfo> getRoominfo() {
        return roominfo;
    }

    public void setRoominfo(List<BLRoomInfo> roominfo) {
        this.roominfo = roominfo;
    }

    public List<BLModuleInfo> getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(List<BLModuleInfo> moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public List<BLModuleDevInfo> getModuledev() {
        return moduledev;
    }

    public void setModuledev(List<BLModuleDevInfo> moduledev) {
        this.moduledev = moduledev;
    }

    public List<BLDeviceInfo> getDeviceinfo() {
        return deviceinfo;
    }

    public void setDeviceinfo(List<BLDeviceInfo> deviceinfo) {
        this.deviceinfo = deviceinfo;
    }
}
