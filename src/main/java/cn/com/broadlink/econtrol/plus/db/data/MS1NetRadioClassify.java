package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A category of MS1 net radio channels; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "ms1NetRadioClassifyTable")
public class MS1NetRadioClassify {

    @DatabaseField(generatedId = true)
    private int id;

    public MS1NetRadioClassify() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
