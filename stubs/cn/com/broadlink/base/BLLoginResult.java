/* Stand-in for the vendor SDK's BLLoginResult (not served by any registry), for this JVM build:
 * the account a sign-in returned (id, session and profile fields the app stores). */
package cn.com.broadlink.base;

public class BLLoginResult extends BLBaseResult {

    private String userid;
    private String loginsession;
    private String nickname;
    private String iconpath;
    private String sex;
    private String birthday;
    private int pwdflag;
    private String countrycode;

    public String getUserid() { return userid; }
    public void setUserid(String userid) { this.userid = userid; }
    public String getLoginsession() { return loginsession; }
    public void setLoginsession(String loginsession) { this.loginsession = loginsession; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getIconpath() { return iconpath; }
    public void setIconpath(String iconpath) { this.iconpath = iconpath; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getBirthday() { return birthday; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public int getPwdflag() { return pwdflag; }
    public void setPwdflag(int pwdflag) { this.pwdflag = pwdflag; }
    public String getCountrycode() { return countrycode; }
    public void setCountrycode(String countrycode) { this.countrycode = countrycode; }
}
