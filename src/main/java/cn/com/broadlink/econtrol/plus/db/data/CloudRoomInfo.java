package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cloud room template, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "cloudRoomTable")
public class CloudRoomInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public CloudRoomInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
