/*
 * Answer of a family icon change: the common result code plus the stored icon's path and a version
 * string from the server.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class EditFamilyIconResult extends BaseResult {

    private String iconpath;

    private String version;

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
