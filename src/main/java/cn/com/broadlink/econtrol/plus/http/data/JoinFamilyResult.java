/*
 * Answer of joining a family: the common result code plus the family's id; succeed() just forwards
 * to isSuccess().
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class JoinFamilyResult extends BaseResult {

    private String familyId;

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public boolean succeed() {
        return isSuccess();
    }
}
