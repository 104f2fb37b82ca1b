package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * Answer of the family member query: the members of the family.
 */
public class FamilyNumResult extends BaseResult implements Serializable {

    private List<FamilyNumInfo> familymember;

    public List<FamilyNumInfo> getFamilymember() {
        return familymember;
    }

    public void setFamilymember(List<FamilyNumInfo> familymember) {
        this.familymember = familymember;
    }

    /**
     * One member: the user's id and role in the family.
     */
    public static class FamilyNumInfo implements Serializable {

        private String userid;
        private int type;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
