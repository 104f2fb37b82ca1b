/*
 * An ORMLite row that places one BLRoomInfo in a family given by its string id. The key is
 * generated, so two rows can hold the same room and family.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places a room in a family.
 */
@DatabaseTable(tableName = "familyRoomRelationTable")
public class FamilyRoomRelation {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String familyId;

    /**
     * Kept as the room row's key; foreignAutoRefresh makes ORMLite fetch the full BLRoomInfo on
     * every read of this relation.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private BLRoomInfo roomInfo;

    public FamilyRoomRelation() {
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

    public BLRoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(BLRoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }
}
