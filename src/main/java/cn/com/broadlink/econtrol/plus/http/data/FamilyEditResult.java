/*
 * Answer of a family edit: the common result code, the version string after the edit and, where
 * the edit created a module, that module's id.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyEditResult extends BaseResult {

    private String version;

    /** The new module's id, in module add's answer. */
    private String moduleid;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }
}
