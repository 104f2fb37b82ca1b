package cn.com.broadlink.econtrol.plus.privateData.data;

import java.util.List;

/**
 * Body of a private data query: the keys ("mtag") to read and their scope ("private" for the
 * user's own data, "open" for data readable by any user of the company).
 */
public class GetPrivateDataParam {

    private String dataLimit;
    private List<String> mtagList;

    public String getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(String dataLimit) {
        this.dataLimit = dataLimit;
    }

    public List<String> getMtagList() {
        return mtagList;
    }

    public void setMtagList(List<String> mtagList) {
        this.mtagList = mtagList;
    }
}
