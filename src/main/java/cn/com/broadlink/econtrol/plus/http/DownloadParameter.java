package cn.com.broadlink.econtrol.plus.http;

/**
 * Where a download goes: the temporary file it is written to and the file it is renamed to once
 * complete.
 */
public class DownloadParameter {

    private String tempFilePath;
    private String saveFilePath;

    public DownloadParameter() {
    }

    public DownloadParameter(String tempFilePath, String saveFilePath) {
        this.tempFilePath = tempFilePath;
        this.saveFilePath = saveFilePath;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }
}
