package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the module add/modify requests: the module, the family version it was edited against
 * and, for a move, the room it goes to.
 */
public class CreateModuleParam {

    private String userid;
    private String version;
    private ModuleInfo moduleinfo;
    private int movetype;
    private String newroomid;
    /** A module add's new devices as the app knows them (pid, MAC, type, key, extend), for the family's data. */
    private List<BLDeviceInfo> deviceinfo = new ArrayList<>();

    public List<BLDeviceInfo> getDeviceinfo() {
        return deviceinfo;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public int getMovetype() {
        return movetype;
    }

    public void setMovetype(int movetype) {
        this.movetype = movetype;
    }

    public String getNewroomid() {
        return newroomid;
    }

    public void setNewroomid(String newroomid) {
        this.newroomid = newroomid;
    }
}
