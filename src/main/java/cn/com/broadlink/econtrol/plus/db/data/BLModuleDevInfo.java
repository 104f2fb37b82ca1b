package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One device command of a scene module. Passed between screens as the INTENT_OBJECT extra.
 */
@DatabaseTable(tableName = "moduleDevTable")
public class BLModuleDevInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String moduleId;

    @DatabaseField
    private String did;

    /** did of the sub-device, if the command goes to one. */
    @DatabaseField
    private String sdid;

    @DatabaseField
    private int orderIndex;

    /** JSON text of the command (a BLCutomSceneCmdItemInfo). */
    @DatabaseField
    private String extend;

    public BLModuleDevInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
