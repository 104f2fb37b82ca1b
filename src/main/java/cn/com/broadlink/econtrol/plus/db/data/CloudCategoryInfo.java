package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cloud device category, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "cloudCategoryTable")
public class CloudCategoryInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public CloudCategoryInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
