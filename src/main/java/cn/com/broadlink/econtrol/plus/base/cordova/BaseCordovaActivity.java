package cn.com.broadlink.econtrol.plus.base.cordova;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;

/**
 * A web page screen run by Cordova (plugins from res/xml/config.xml), under a title bar with a
 * back button. Started as it is, it shows the page of the {@code INTENT_URL} extra with the
 * {@code INTENT_TITLE} extra (or {@link #defaultTitle()}) as title. Subclasses load their own
 * pages with {@link #loadUrl(String)}, may lay extra views over the page with setContentView, and
 * answer the plugins' requests by overriding the "open..." members.
 */
public class BaseCordovaActivity extends CordovaActivity {

    public EControlApplication mApplication;

    /** Holds the web view; its padding keeps the page clear of views laid over it. */
    protected FrameLayout mContentWebLayout;

    private FrameLayout  mOverlayLayout;
    private TextView     mTitleView;
    private LinearLayout mRightLayout;

    private DatabaseHelper mDatabaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (EControlApplication) getApplication();
        mApplication.mActivityList.add(this);

        super.setContentView(buildViews());

        String title = getIntent().getStringExtra("INTENT_TITLE");
        setTitle(!TextUtils.isEmpty(title) ? title : defaultTitle());

        String url = getIntent().getStringExtra("INTENT_URL");
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    private View buildViews() {
        int barHeight = getResources().getDimensionPixelSize(R.dimen.screens_title_bar_height);
        int textColor = getResources().getColor(R.color.screens_title_text);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(getResources().getColor(R.color.screens_title_bar_bg));
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));

        Button backButton = new Button(this);
        backButton.setBackgroundColor(0);
        backButton.setMinWidth(barHeight);
        backButton.setText(R.string.screens_back_arrow);
        backButton.setTextColor(textColor);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        titleBar.addView(backButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTitleView = new TextView(this);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setTextColor(textColor);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleBar.addView(mTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mRightLayout = new LinearLayout(this);
        mRightLayout.setOrientation(LinearLayout.HORIZONTAL);
        mRightLayout.setGravity(Gravity.CENTER_VERTICAL);
        mRightLayout.setMinimumWidth(barHeight);
        titleBar.addView(mRightLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout body = new FrameLayout(this);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mContentWebLayout = new FrameLayout(this);
        body.addView(mContentWebLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mOverlayLayout = new FrameLayout(this);
        body.addView(mOverlayLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Debug entry of the device pages to load another address; shown only when a page asks.
        Button testButton = new Button(this);
        testButton.setId(R.id.btn_h5test);
        testButton.setText(R.string.screens_h5_test);
        testButton.setVisibility(View.GONE);
        body.addView(testButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
        return root;
    }

    /**
     * Puts Cordova's web view into the page area under the title bar.
     */
    @Override
    protected void createViews() {
        View webView = appView.getView();
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContentWebLayout.removeAllViews();
        mContentWebLayout.addView(webView);
        webView.requestFocusFromTouch();
    }

    /**
     * Lays a subclass's own views over the web page.
     */
    @Override
    public void setContentView(int layoutResID) {
        mOverlayLayout.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, mOverlayLayout, true);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * Adds an icon button to the right of the title bar.
     */
    public ImageView addRightBtn(Drawable icon, View.OnClickListener listener) {
        ImageView button = new ImageView(this);
        int size = getResources().getDimensionPixelSize(R.dimen.screens_title_bar_height);
        int padding = size / 4;
        button.setPadding(padding, padding, padding, padding);
        button.setImageDrawable(icon);
        button.setOnClickListener(listener);
        mRightLayout.addView(button, new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * The app's database helper, opened on first use and released in onDestroy.
     */
    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mApplication.mActivityList.remove(this);
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Leaves the page. Subclasses override it to clean up first.
     */
    protected void back() {
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * The title shown when the caller gives none.
     */
    public String defaultTitle() {
        return null;
    }

    /**
     * The local folder of the page's files, for pages loaded from the device's H5 package.
     */
    public String h5FolderBasePath() {
        return null;
    }

    /**
     * The device the page controls; none for a plain web page.
     */
    protected BLDeviceInfo provideDevInfo() {
        return null;
    }

    /**
     * The page asks for the device's property screen. A plain web page has none; the answer says
     * so.
     */
    public void openAppPropertyPage(CallbackContext callbackContext) {
        callbackContext.error("{\"status\":-1}");
    }

    /**
     * The page asks to pick a linkage action of the devices given. A plain web page has none.
     */
    public void openLinkagePage(CallbackContext callbackContext, String did, ArrayList<String> pidList,
                                ArrayList<String> protocolList) {
        callbackContext.error("{\"status\":-1}");
    }

    /**
     * The page found a device to add to the family: the add screen with the device and its
     * product. cancelHandler names the page's function for a cancelled add; the add screen gives
     * no answer back to the page, so it is not called.
     */
    public void toAddDeviceActivity(BLDNADevice device, ProductInfoResult.ProductDninfo product, String cancelHandler) {
        Intent intent = new Intent(this, AddModuleCommActivity.class);
        intent.putExtra("INTENT_DEVICE", device);
        intent.putExtra("INTENT_MODEL", product);
        startActivity(intent);
    }

    /**
     * Asks the user to turn on the location service (needed to read the Wi-Fi name on newer
     * Android versions) and offers the system settings page.
     */
    public void initLocation() {
        BLAlert.showDilog(this, null, getString(R.string.screens_open_location_service),
                getString(R.string.screens_go_settings), getString(R.string.screens_cancel),
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
    }
}
