package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One firmware version a device can be upgraded to: its version, download url and change log.
 */
public class FwVersionInfo implements Serializable {

    private String version;

    private String url;

    private ChangeLog changelog;

    /** The day the version was published. */
    private String date;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ChangeLog getChangelog() {
        return changelog;
    }

    public void setChangelog(ChangeLog changelog) {
        this.changelog = changelog;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The change log text in Chinese and in English.
     */
    public static class ChangeLog implements Serializable {

        private String cn;

        private String en;

        public String getCn() {
            return cn;
        }

        public void setCn(String cn) {
            this.cn = cn;
        }

        public String getEn() {
            return en;
        }

        public void setEn(String en) {
            this.en = en;
        }
    }
}
