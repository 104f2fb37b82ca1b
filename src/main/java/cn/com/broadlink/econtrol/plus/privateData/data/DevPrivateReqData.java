package cn.com.broadlink.econtrol.plus.privateData.data;

import java.util.List;

/**
 * One device in a device private data request: the device (did, its control key and terminal id,
 * product id when adding), the keys to read or delete ("mtagList") or the entries to write
 * ("dataList"), and how long written entries stay valid.
 */
public class DevPrivateReqData {

    private String did;
    private String key;
    private int terminalId;
    private String pid;
    private int validTime;
    private List<String> mtagList;
    private List<DataInfo> dataList;

    public DevPrivateReqData() {
    }

    public DevPrivateReqData(String did, String key, int terminalId) {
        this.did = did;
        this.key = key;
        this.terminalId = terminalId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public int getValidTime() {
        return validTime;
    }

    public void setValidTime(int validTime) {
        this.validTime = validTime;
    }

    public List<String> getMtagList() {
        return mtagList;
    }

    public void setMtagList(List<String> mtagList) {
        this.mtagList = mtagList;
    }

    public List<DataInfo> getDataList() {
        return dataList;
    }

    public void setDataList(List<DataInfo> dataList) {
        this.dataList = dataList;
    }

    /**
     * One entry to write: its key ("mtag") and value.
     */
    public static class DataInfo {

        private String mtag;
        private String data;

        public DataInfo() {
        }

        public DataInfo(String mtag, String data) {
            this.mtag = mtag;
            this.data = data;
        }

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
}
