package cn.com.broadlink.econtrol.plus.http.data.taobao;

import java.io.Serializable;

/**
 * The Taobao account a Taobao authorisation returned: its access token, user id and nick name
 * (the nick is filled in by the app from the authorisation page). Public fields, named as the
 * answer's JSON keys; travels to the next screen as a Serializable.
 */
public class Taobao3PartUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String access_token;
    public String refresh_token;
    public long expires_in;
    public String taobao_user_id;
    public String taobao_user_nick;
}
