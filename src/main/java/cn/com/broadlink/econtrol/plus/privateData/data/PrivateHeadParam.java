package cn.com.broadlink.econtrol.plus.privateData.data;

/**
 * Headers of the company private data requests: the signed-in user, the company and a message
 * id unique to the request.
 */
public class PrivateHeadParam {

    private String loginsession;
    private String userid;
    private String companyid;
    private String messageid;

    public String getLoginsession() {
        return loginsession;
    }

    public void setLoginsession(String loginsession) {
        this.loginsession = loginsession;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getCompanyid() {
        return companyid;
    }

    public void setCompanyid(String companyid) {
        this.companyid = companyid;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }
}
