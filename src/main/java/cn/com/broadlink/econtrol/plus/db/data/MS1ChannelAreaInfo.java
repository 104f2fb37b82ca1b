package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An area of MS1 net radio channels; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "ms1ChannelAreaTable")
public class MS1ChannelAreaInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public MS1ChannelAreaInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
