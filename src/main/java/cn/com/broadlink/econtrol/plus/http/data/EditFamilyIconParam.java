/*
 * Request fields for changing a family's icon: the acting user's id, the family's id and a version
 * string. All three are plain strings, set as given, with no checks.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class EditFamilyIconParam {

    private String userid;

    private String familyid;

    private String version;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
