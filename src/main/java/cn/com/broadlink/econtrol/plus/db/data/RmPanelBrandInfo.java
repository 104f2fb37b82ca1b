package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A brand of IR remote panel, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "rmPanelBrandTable")
public class RmPanelBrandInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public RmPanelBrandInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
