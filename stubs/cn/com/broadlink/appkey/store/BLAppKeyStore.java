/* Stand-in for the vendor SDK's BLAppKeyStore (not served by any registry), for this JVM build:
 * third-party app keys, as placeholders like the app's own keys. */
package cn.com.broadlink.appkey.store;

public class BLAppKeyStore {

    public String taobaoLoginAPPKey() {
        return "TAOBAO_LOGIN_APP_KEY_PLACEHOLDER";
    }

    public String taobaoLoginSecret() {
        return "TAOBAO_LOGIN_SECRET_PLACEHOLDER";
    }

    public String XFAPPKey() {
        return "XF_APP_KEY_PLACEHOLDER";
    }
}
