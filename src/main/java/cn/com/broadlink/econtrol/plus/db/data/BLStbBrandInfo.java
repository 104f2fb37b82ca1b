package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A set-top-box brand; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "stbBrandTable")
public class BLStbBrandInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public BLStbBrandInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
