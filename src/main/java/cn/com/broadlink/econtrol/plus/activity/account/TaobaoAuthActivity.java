/*
 * Signs the user in through an OAuth authorization-code flow inside a WebView and returns the
 * token response as the activity result. The authorize URL carries the app key and the redirect
 * address. When the page is redirected to a URL containing "/?code=", the code is exchanged on a
 * new thread by posting to the token URL with BLHttpPostAccessor. After every page load, a script
 * passes the page HTML to the java_obj bridge, which stores a scraped nickname in mUserNick. That
 * nickname is copied into the result just before finishing.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.broadlink.appkey.store.BLAppKeyStore;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.taobao.Taobao3PartUserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TaobaoAuthActivity extends TitleActivity {
    private       BLAppKeyStore mAppKeystore;
    /**
     * Sent in both the authorize and the token request; the two values must match for the code
     * exchange.
     */
    private final String        redirectUrl = "https://oauth.vendor.example/";
    private       WebView       mWebView;
    private       ProgressBar   mProgressBar;
    /**
     * Written from the JavaScript bridge and read when the token result arrives; stays null if no
     * page yielded a nickname.
     */
    private String mUserNick = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        setBackWhiteVisible();
        mAppKeystore = new BLAppKeyStore();
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        String taobaoAuthURL = createAuthUrl();
        mWebView.loadUrl(taobaoAuthURL);
        mWebView.setWebViewClient(new WebViewClientDemo());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(0);
        // The name "java_obj" must match the object called by the script injected in
        // onPageFinished.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");
        //自适应屏幕
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);

                mProgressBar.postInvalidate();
                // The bar is hidden once loading completes and nothing here shows it again for
                // later pages.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
        setTitle(getString(R.string.title_taobao_login));
    }

    private String createAuthUrl() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("response_type", "code");
        data.put("view", "wap");
        data.put("client_id", mAppKeystore.taobaoLoginAPPKey());
        data.put("redirect_uri", redirectUrl);
        return appendUrl("https://oauth.taobao.com/authorize", data);
    }

    private String createTokenUrl(String code) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("grant_type", "authorization_code");
        data.put("code", code);
        data.put("client_id", mAppKeystore.taobaoLoginAPPKey());
        data.put("client_secret", mAppKeystore.taobaoLoginSecret());
        data.put("redirect_uri", redirectUrl);
        return appendUrl("https://oauth.taobao.com/token", data);
    }

    /**
     * Builds the query by prefixing each pair with '&', then turns the first '&' into '?'. E.g.
     * {a=1, b=2} becomes "&a=1&b=2" and then "url?a=1&b=2". HashMap decides the order, and an
     * empty map returns the URL unchanged. Values go through String.valueOf, so a null value
     * appears as "null".
     */
    private String appendUrl(String url, HashMap<String, Object> map) {
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        StringBuffer param = new StringBuffer();
        for (Map.Entry<String, Object> entry : entries) {
            param.append('&');
            param.append(entry.getKey());
            param.append('=');
            param.append(String.valueOf(entry.getValue()));
        }
        if (param.length() > 0) {
            param.replace(0, 1, "?");
            url = url + param.toString();
        }
        return url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class WebViewClientDemo extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
            // Only the redirect carrying the code is intercepted; returning true for every URL,
            // with other URLs loaded into the same WebView, keeps all navigation inside this view.
            if (url != null && url.contains("/?code=")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String code = url.split("&")[0].split("=")[1];
                        final String requestUrl = createTokenUrl(code);
                        // The request runs on this new thread; a null result leaves the activity
                        // open on the current page.
                        final Taobao3PartUserInfo result = new BLHttpPostAccessor(TaobaoAuthActivity.this).execute(requestUrl, null, null, Taobao3PartUserInfo.class);
                        if (result != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Set on the UI thread just before finishing, so the result
                                    // uses whatever nickname the last loaded page produced.
                                    result.taobao_user_nick = mUserNick;
                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_VALUE", result);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                webview.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Wraps the document's inner HTML and passes it to getSource, so every finished page
            // refreshes mUserNick.
            view.loadUrl("javascript:window.java_obj.getSource('<head>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            super.onPageFinished(view, url);
        }
    }
        /**
         * 从页面源码中解析淘宝昵称
         */
        private String obtainUserNick(String pageSource){
            if (TextUtils.isEmpty(pageSource)){
                return null;
            }
        /* 页面结构
        <li class="info-mod">
            <div class="name">
                <em class="t">
                    <img src="//wwc.alicdn.com/avatar/getAvatar.do?..." alt="" class="head-pic">
                </em>
                <p class="name">
                    昵称
                </p>
            </div>
        </li >
        */
            String nick = null;
            String nickLabel = "<pclass=\"name\">";
            String avatarLabel = "<imgsrc=\"//wwc.alicdn.com/avatar/getAvatar.do";
            String endLabel = "</p>";
            String asciiSymbol = " ";
            // Spaces are stripped so the labels, which are written without spaces, match the
            // markup regardless of its spacing.
            pageSource = pageSource.replace(asciiSymbol,"");
            int avatarIndex = pageSource.indexOf(avatarLabel);
            // The search starts only after the avatar image and takes the text between the next
            // name paragraph tag and the "</p>" that follows the avatar. E.g.
            // "...<imgsrc=\"//...\">...<pclass=\"name\">Nick</p>" yields "Nick".
            if (avatarIndex>0){
                int nickIndex = pageSource.indexOf(nickLabel,avatarIndex);
                int endIndex = pageSource.indexOf(endLabel,avatarIndex);
                nick = pageSource.substring(nickIndex + nickLabel.length(),endIndex);
                BLLog.d("html","------------> "+nick);
            }
            return nick;
        }

        /**
         * 与js交互时用到的方法，在js里直接调用的
         */
        final class InJavaScriptLocalObj {
            /**
             * The annotation lets the page's script call this method; WebView invokes it on its
             * own background thread, not the UI thread.
             */
            @JavascriptInterface
            public void getSource(String html) {
                mUserNick = obtainUserNick(html);
            }
        }

}
