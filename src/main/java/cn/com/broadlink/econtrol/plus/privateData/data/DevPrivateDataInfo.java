package cn.com.broadlink.econtrol.plus.privateData.data;

/**
 * One entry of a device's private data: its key ("mtag") and value.
 */
public class DevPrivateDataInfo {

    private String mtag;
    private String data;

    public String getMtag() {
        return mtag;
    }

    public void setMtag(String mtag) {
        this.mtag = mtag;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
