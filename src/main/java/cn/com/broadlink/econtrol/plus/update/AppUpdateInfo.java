package cn.com.broadlink.econtrol.plus.update;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

/**
 * The app server's answer to a version query: the newest release it knows for this app (its
 * version name, version code and the address of its apk).
 */
public class AppUpdateInfo extends BaseResult {

    private String versionName;
    private int version;
    private String url;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
