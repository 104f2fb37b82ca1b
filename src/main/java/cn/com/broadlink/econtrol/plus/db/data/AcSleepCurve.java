package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The sleep curve of an IR air-conditioner module, keyed by the module's moduleId.
 */
@DatabaseTable(tableName = "acSleepCurveTable")
public class AcSleepCurve {

    @DatabaseField(id = true)
    private String moduleId;

    /** JSON array of AcSleepCurvePointInfo. */
    @DatabaseField
    private String pointList;

    public AcSleepCurve() {
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getPointList() {
        return pointList;
    }

    public void setPointList(String pointList) {
        this.pointList = pointList;
    }
}
