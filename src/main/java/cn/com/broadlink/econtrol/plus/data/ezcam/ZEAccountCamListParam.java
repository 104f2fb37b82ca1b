package cn.com.broadlink.econtrol.plus.data.ezcam;

/**
 * Body of the EZVIZ open API's sub-account query (ram/account/get): the sub-account's access
 * token.
 */
public class ZEAccountCamListParam {

    public String accessToken;

    public ZEAccountCamListParam() {
    }

    public ZEAccountCamListParam(String accessToken) {
        this.accessToken = accessToken;
    }
}
