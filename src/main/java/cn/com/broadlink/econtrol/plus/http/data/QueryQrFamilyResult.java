/*
 * Result type for a family's details: its id, name, icon, creating user and a qrData string, each
 * with a plain getter and setter. It also implements Serializable.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * 查询家庭资料返回类
 *
 */
public class QueryQrFamilyResult extends BaseResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
     * changing this value makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -4223951419109873510L;
    private String  familyid;
    private String  familyname;
    private String  icon;
    private String  createuser;
    private String  qrData;


    public QueryQrFamilyResult() {
        super();
    }

    public String getFamilyid() {
        return familyid;
    }
    public void setFamilyid(final String familyid) {
        this.familyid = familyid;
    }
    public String getFamilyname() {
        return familyname;
    }
    public void setFamilyname(final String familyname) {
        this.familyname = familyname;
    }
    public String getIcon() {
        return icon;
    }
    public void setIcon(final String icon) {
        this.icon = icon;
    }
    public String getCreateuser() {
        return createuser;
    }
    public void setCreateuser(final String createuser) {
        this.createuser = createuser;
    }

    public String getQrData() {
        return qrData;
    }

    public void setQrData(String qrData) {
        this.qrData = qrData;
    }
}
