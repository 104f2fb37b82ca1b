package cn.com.broadlink.econtrol.plus.privateData.data;

/**
 * One entry of the company private data: its key ("mtag"), value, scope ("private"/"open") and
 * the company's permission on it (e.g. "rw").
 */
public class PrivateDataInfo {

    private String mtag;
    private String data;
    private String dataLimit;
    private String companyPerm;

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

    public String getDataLimit() {
        return dataLimit;
    }

    public void setDataLimit(String dataLimit) {
        this.dataLimit = dataLimit;
    }

    public String getCompanyPerm() {
        return companyPerm;
    }

    public void setCompanyPerm(String companyPerm) {
        this.companyPerm = companyPerm;
    }
}
