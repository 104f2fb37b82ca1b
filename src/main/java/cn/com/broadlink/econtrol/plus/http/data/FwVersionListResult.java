package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The app server's answer to the firmware version query: the versions published for a device type.
 */
public class FwVersionListResult extends BaseResult {

    private List<FwVersionInfo> versions;

    public List<FwVersionInfo> getVersions() {
        return versions;
    }

    public void setVersions(List<FwVersionInfo> versions) {
        this.versions = versions;
    }
}
