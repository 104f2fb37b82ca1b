package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A search of the MS1 net radio; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "ms1SearchHistoryTable")
public class MS1SearchHistoryInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public MS1SearchHistoryInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
