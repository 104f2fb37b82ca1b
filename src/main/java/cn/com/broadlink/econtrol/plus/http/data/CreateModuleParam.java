package cn.com.broadlink.econtrol.plus.http.data;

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
