/*
 * Maps one state value of a module to the icon shown for it, stored in moduleStatusTable. Rows
 * link to their module only by the moduleId text, and the pair of moduleId and value is not
 * declared unique.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The icon that a module shows for one state value.
 */
@DatabaseTable(tableName = "moduleStatusTable")
public class BLModuleStatusInfo {

    /**
     * Generated by the database on create, so it stays 0 until the row is saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String moduleId;

    @DatabaseField
    private int value;

    @DatabaseField
    private String iconPath;

    public BLModuleStatusInfo() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
