/*
 * An ORMLite row that ties a remote-control module, by its moduleId, to the module that holds its
 * codes and to where those codes come from: a code URL and the ir, brand, source, provider and
 * province ids. There is one row per module, because moduleId is the key.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The IR code source of a remote-control module, keyed by the module's moduleId. Also sent as
 * JSON in a module's extend.
 */
@DatabaseTable(tableName = "moduleRelationTable")
public class ModuleRelationInfo {

    /**
     * The key is set by the caller and not generated: with ORMLite, create fails on a moduleId
     * already stored, while createOrUpdate replaces that row.
     */
    @DatabaseField(id = true)
    private String moduleId;

    /** moduleId of the module whose buttons hold the codes. */
    @DatabaseField
    private String relationId;

    /**
     * Null when no URL was set, since the column allows nulls.
     */
    @DatabaseField
    private String codeUrl;

    /**
     * Unlike the int ids below, irid is a long. Each of these number columns reads 0 when it was
     * never set, so 0 cannot tell an unset id from a real 0.
     */
    @DatabaseField
    private long irid;

    @DatabaseField
    private int brandid;

    @DatabaseField
    private int irsource;

    @DatabaseField
    private int providerid;

    @DatabaseField
    private int provinceid;

    public ModuleRelationInfo() {
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeUrl(String codeUrl) {
        this.codeUrl = codeUrl;
    }

    public long getIrid() {
        return irid;
    }

    public void setIrid(long irid) {
        this.irid = irid;
    }

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

    public int getIrsource() {
        return irsource;
    }

    public void setIrsource(int irsource) {
        this.irsource = irsource;
    }

    public int getProviderid() {
        return providerid;
    }

    public void setProviderid(int providerid) {
        this.providerid = providerid;
    }

    public int getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(int provinceid) {
        this.provinceid = provinceid;
    }
}
