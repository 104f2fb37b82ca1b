/*
 * Holds one code library download entry: its URL, a random key and a name.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * RM-码库下载信息
 */
public class RmCodeDownIoadInfo {
    private String downloadurl;

    private String randkey;

    private String name;

    /**
     * The raw value is resolved on every call. Null stays null; anything starting with "http" is
     * returned unchanged; "/x" and "x" both become CLOUD_NEW_BASE + "/x".
     */
    public String getDownloadurl() {
        if (downloadurl == null) return null;
        if (downloadurl.startsWith("http")){
            return downloadurl;
        }else if (downloadurl.startsWith("/")){
            return BLApiUrls.CLOUD_NEW_BASE + downloadurl;
        }else{
            return BLApiUrls.CLOUD_NEW_BASE + "/" + downloadurl;
        }

    }

    public void setDownloadurl(final String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getRandkey() {
        return randkey;
    }

    public void setRandkey(final String randkey) {
        this.randkey = randkey;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

}
