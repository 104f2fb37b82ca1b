/*
 * Request bean pairing a family id with a key string for a private data read; both stay null until
 * their setters run.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserPrivateDateGetParam {

    private String familyid;

    private String key;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
