/*
 * Account details: family id, access token, account id, area domain and an expiry time held as a
 * long.
 */
package cn.com.broadlink.econtrol.plus.data.ezcam;

public class EZSubAccountInfo {
    public String familyid;

    public String accessToken;

    public String accountId;
	
	public String areaDomain;

    public long expireTime;

    /**
     * The text form leaves out areaDomain.
     */
    @Override
    public String toString() {
        return "EZSubAccountInfo{" +
            "familyid='" + familyid + '\'' +
            ", accesstoken='" + accessToken + '\'' +
            ", accountid='" + accountId + '\'' +
            ", expiretime=" + expireTime +
            '}';
    }
}
