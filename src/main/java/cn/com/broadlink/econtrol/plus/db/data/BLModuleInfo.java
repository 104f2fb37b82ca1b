package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A module (a device, sub-device, IR panel or scene shown in a room), keyed by its moduleId.
 * Passed between screens as the INTENT_MODEL / INTENT_MODULE extra.
 */
@DatabaseTable(tableName = "moduleTable")
public class BLModuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String moduleId;

    @DatabaseField
    private String familyId;

    @DatabaseField
    private String roomId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String iconPath;

    /** Module type, see BLModuleType; 3 is a gateway endpoint. */
    @DatabaseField
    private int type;

    /** did of the device that carries the module. */
    @DatabaseField
    private String did;

    /** did of the sub-device (gateway endpoint), if any. */
    @DatabaseField
    private String subDevId;

    /** 2 when the module is disabled. */
    @DatabaseField
    private int flag;

    @DatabaseField
    private int followDev;

    @DatabaseField
    private int orderIndex;

    @DatabaseField
    private String sceneType;

    /** JSON text kept for the module's UI. */
    @DatabaseField
    private String extend;

    /** JSON text with app tags. */
    @DatabaseField
    private String extern;

    /** True if the module list polls and shows this module's state; not stored. */
    private boolean needShowState;

    public BLModuleInfo() {
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSubDevId() {
        return subDevId;
    }

    public void setSubDevId(String subDevId) {
        this.subDevId = subDevId;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFollowDev() {
        return followDev;
    }

    public void setFollowDev(int followDev) {
        this.followDev = followDev;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getSceneType() {
        return sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getExtern() {
        return extern;
    }

    public void setExtern(String extern) {
        this.extern = extern;
    }

    public boolean isNeedShowState() {
        return needShowState;
    }

    public void setNeedShowState(boolean needShowState) {
        this.needShowState = needShowState;
    }
}
