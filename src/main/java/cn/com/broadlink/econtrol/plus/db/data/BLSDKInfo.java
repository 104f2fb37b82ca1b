package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * SDK data kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "sdkInfoTable")
public class BLSDKInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public BLSDKInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
