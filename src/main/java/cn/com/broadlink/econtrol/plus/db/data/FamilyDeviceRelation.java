/*
 * An ORMLite row that places one BLDeviceInfo in a family and a room, both given by string ids.
 * Each relation gets its own generated integer key, so the table itself does not stop the same
 * device from being placed in two rooms or twice in one room.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places a device in a family and a room.
 */
@DatabaseTable(tableName = "familyDeviceRelationTable")
public class FamilyDeviceRelation {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String familyId;

    @DatabaseField
    private String roomId;

    /**
     * Stored as the key of the device's row; with foreignAutoRefresh, ORMLite loads the whole
     * BLDeviceInfo each time this relation is read, which costs one more query per row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private BLDeviceInfo deviceInfo;

    public FamilyDeviceRelation() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public BLDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(BLDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
