/*
 * Answer of a module create request: the common result code plus a version string and the id of
 * the created module.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class CreateModuleResult extends BaseResult {

    private String version;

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
