/*
 * Request bean carrying just a user id, which stays null until setUserid is called.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UserIdParam {

    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
