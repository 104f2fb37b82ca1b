package cn.com.broadlink.econtrol.plus.mvp.data;

/**
 * One third-party device as the app server knows it: its serial, the MAC it is added under and its
 * check status (ThirdDevConstants.Validity).
 */
public class ThirdDevMapInfo {
    private String serialid;
    private String mac;
    private int checkstatus;

    public String getSerialid() {
        return serialid;
    }

    public void setSerialid(String serialid) {
        this.serialid = serialid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }
}
