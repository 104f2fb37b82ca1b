/*
 * Stores a button of a remote-control module in rmButtonTable, with its name, function and extra
 * text. The module is linked only by its moduleId text, and the button's codes point back to it
 * through buttonId.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A button of an IR/RF remote-control module; its codes are BLRmButtonCodeInfo rows with the same
 * buttonId.
 */
@DatabaseTable(tableName = "rmButtonTable")
public class BLRmButtonInfo {

    /**
     * Generated on create and 0 until then. Code rows saved with buttonId 0 would not link to this
     * button.
     */
    @DatabaseField(generatedId = true)
    private long buttonId;

    @DatabaseField
    private String moduleId;

    @DatabaseField
    private String name;

    @DatabaseField
    private String function;

    @DatabaseField
    private String extend;

    public BLRmButtonInfo() {
    }

    public long getButtonId() {
        return buttonId;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
