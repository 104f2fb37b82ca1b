/*
 * Stores one row per IR air-conditioner module, mapped by ORMLite to cloudAcTable, with its power,
 * mode, temperature and wind speed. The getters and setters only read and write the fields, with
 * no checks or conversion.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The last state sent to a cloud-matched IR air conditioner, keyed by the module's moduleId.
 */
@DatabaseTable(tableName = "cloudAcTable")
public class BLCloudAcInfo {

    /**
     * Primary key set by the app, not generated, so it must be assigned before the row is created.
     * A second row for the same moduleId would clash with the first.
     */
    @DatabaseField(id = true)
    private String moduleId;

    /** Power: 0 off, 1 on. */
    @DatabaseField
    private int status;

    @DatabaseField
    private int mode;

    /** Temperature in degrees Celsius. */
    @DatabaseField
    private int tem;

    @DatabaseField
    private int windSpeed;

    public BLCloudAcInfo() {
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTem() {
        return tem;
    }

    public void setTem(int tem) {
        this.tem = tem;
    }

    public int getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.windSpeed = windSpeed;
    }
}
