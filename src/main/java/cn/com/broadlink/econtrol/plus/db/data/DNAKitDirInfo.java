package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A DNA kit directory entry, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "dnaKitDirTable")
public class DNAKitDirInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public DNAKitDirInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
