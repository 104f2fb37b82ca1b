package cn.com.broadlink.econtrol.plus.mvp.presenter;

/**
 * Third-party sign-in (WeChat and the like). The app registers its WeChat app id at start; the
 * sign-in services themselves are not part of this build.
 */
public final class ThridAccoutOauthTools {

    /** The app's WeChat app id (placeholder: the real id is the maker's). */
    public static final String WECAHT_APPID = "WECHAT_APP_ID_PLACEHOLDER";

    private ThridAccoutOauthTools() {
    }
}
