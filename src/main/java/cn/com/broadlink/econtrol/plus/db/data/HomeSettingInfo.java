package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A home-screen setting, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "homeSettingTable")
public class HomeSettingInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public HomeSettingInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
