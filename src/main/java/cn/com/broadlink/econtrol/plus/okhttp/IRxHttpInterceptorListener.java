/*
 * Hooks supplied by the app that the interceptors use to localize message keys and to report an
 * invalid session.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

public interface IRxHttpInterceptorListener {

    /**
     * 通过string name 多语言转化
     */
    String multiLanguageText(String str);

    /**
     * 通过resId 多语言转化
     */
    String multiLanguageText(int resId);

    void onAccountSessionInvalid();
}
