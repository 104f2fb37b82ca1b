/*
 * Plain bean pairing a family id with a version string; both start null and are set and read only
 * through the accessors below.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class MyFamilyVersionInfo {

    private String familyid;

    private String version;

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
