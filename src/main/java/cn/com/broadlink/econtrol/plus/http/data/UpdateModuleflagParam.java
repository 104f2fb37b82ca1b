/*
 * Request bean naming a user, a family, a module and a version, plus an integer newflag; it only
 * stores the values that callers set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UpdateModuleflagParam {

    private String userid;

    private String familyid;

    private String moduleid;

    private String version;

    /**
     * Primitive int, so an object built without calling setNewflag carries 0.
     */
    private int newflag;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getNewflag() {
        return newflag;
    }

    public void setNewflag(int newflag) {
        this.newflag = newflag;
    }
}
