/*
 * Holds the header values of a signed user request: timestamp, token, login session, user, family,
 * language, license, locate, company and message ids, plus the sign. The sign is either given
 * ready-made through setSign(String) or computed by setSign(String, String), which hashes the url,
 * the stored timestamp and the body. The timestamp must therefore be set first, through the
 * two-argument constructor or setTimestamp.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;

public class UserHeadParam {

    private String timestamp;

    private String token;

    private String loginsession;

    private String userid;

    private String familyid;

    private String language;

    private String licenseid;

    private String locate;

    private String sign;

    private String companyid;

    private String messageid;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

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

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLicenseid() {
        return licenseid;
    }

    public void setLicenseid(String licenseid) {
        this.licenseid = licenseid;
    }

    public String getLocate() {
        return locate;
    }

    public void setLocate(String locate) {
        this.locate = locate;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Signs a request to the address (its query left off) with the body (null: none): the MD5 of
     * the address, the timestamp set before and the body.
     */
    public void setSign(String url, String body) {
        // The parts are joined with no separator, so url "/a", timestamp "100" and body "{}" hash
        // the text "/a100{}"; a null body adds nothing, the same as an empty one, while a null
        // timestamp enters as the text "null".
        this.sign = BLEncryptUtils.MD5String(url + timestamp + (body == null ? "" : body));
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

    public UserHeadParam() {
    }

    /**
     * Sets only the timestamp and the token; every other field stays null until its setter is
     * called.
     */
    public UserHeadParam(String timestamp, String token) {
        this.timestamp = timestamp;
        this.token = token;
    }
}
