package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A text-to-speech command, kept across sign-outs; no caller reads or writes its columns yet.
 */
@DatabaseTable(tableName = "ttsCmdTable")
public class TTSCmdInfo {

    @DatabaseField(generatedId = true)
    private int id;

    public TTSCmdInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
