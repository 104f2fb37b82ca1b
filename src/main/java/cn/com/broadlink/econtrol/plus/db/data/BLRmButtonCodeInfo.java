/*
 * Stores one code of a button in rmButtonCodeTable, linked to its button by buttonId, together
 * with the pause to keep after sending it.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One IR/RF code sent by a remote-control button.
 */
@DatabaseTable(tableName = "rmButtonCodeTable")
public class BLRmButtonCodeInfo {

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Holds the generated buttonId of a BLRmButtonInfo row, so that button must be created first
     * to have an id to store here.
     */
    @DatabaseField
    private long buttonId;

    /** The code as hex text. */
    @DatabaseField
    private String code;

    /** Pause in ms after this code. */
    @DatabaseField
    private int delay;

    public BLRmButtonCodeInfo() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
