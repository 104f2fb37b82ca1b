package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A room of a family, keyed by its roomId. Passed between screens as the INTENT_ROOM extra.
 */
@DatabaseTable(tableName = "roomTable")
public class BLRoomInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String roomId;

    @DatabaseField
    private String name;

    public BLRoomInfo() {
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
}
