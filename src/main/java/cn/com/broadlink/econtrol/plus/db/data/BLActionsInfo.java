package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An action row; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "actionsTable")
public class BLActionsInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public BLActionsInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
