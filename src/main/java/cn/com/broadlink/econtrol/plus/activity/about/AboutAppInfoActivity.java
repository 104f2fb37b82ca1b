/*
 * Shows an about screen with a fixed app version string. Tapping the copy area puts that version
 * on the clipboard, wrapped in a one-entry JSON object. onCreate inflates the layout, looks up the
 * views and then wires display and click handling in a fixed order.
 */
package cn.com.broadlink.econtrol.plus.activity.about;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.BLSingleItemView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

public class AboutAppInfoActivity extends TitleActivity {
    /**
     * AAP Version
     */
    private BLSingleItemView mSivAapVersion;
    /**
     * App Cloud
     */
    private BLSingleItemView mSivAppCloud;
    /**
     * IR version
     */
    private BLSingleItemView mSivIrVersion;
    /**
     * Match Tree Version
     */
    private BLSingleItemView mSivMatchTree;
    /**
     * Ir line view
     */
    private View            mVIrVersion;
    /**
     * Match tree line view
     */
    private View            mVMatchTree;
    /**
     * APP version info tips
     */
    private TextView        mTvAppinfoTips;
    /**
     * Copy button
     */
    private TextView        mTvCopy;
    /**
     * copy button FrameLayout
     */
    private FrameLayout     mFLCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app_info);
        setTitle(R.string.common_me_about_appinfo);
        setBackWhiteVisible();
        // findView must run before initView and setListener, because both dereference the fields
        // it assigns; reordering these calls would cause a NullPointerException.
        findView();
        initView();
        setListener();
        initData();
    }

    /**
     * Find View
     */
    private void findView() {
        mSivAapVersion = (BLSingleItemView) findViewById(R.id.siv_aap_version);
        mSivAppCloud = (BLSingleItemView) findViewById(R.id.siv_app_cloud);
        mSivIrVersion = (BLSingleItemView) findViewById(R.id.siv_ir_version);
        mSivMatchTree = (BLSingleItemView) findViewById(R.id.siv_match_tree);
        mVIrVersion = findViewById(R.id.v_ir_version);
        mVMatchTree = findViewById(R.id.v_match_tree);
        mFLCopy = (FrameLayout) findViewById(R.id.fl_device_info_copy);
    }

    /**
     * Show the app version
     */
    private void initView() {
        // The shown version is a literal kept separately from the one copied in
        // copyDeviceInfoToKeyboard. Changing the version means editing both places.
        mSivAapVersion.setValue("v1.0.26.ed5ee75");
    }

    /**
     * Set the click event of button
     */
    private void setListener() {
        // The click target is the frame around the copy button, not a text view, so the whole
        // frame area triggers the copy.
        mFLCopy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                copyDeviceInfoToKeyboard();
            }
        });
    }

    /**
     * Copy the app version as JSON to the clipboard
     */
    private void copyDeviceInfoToKeyboard() {
        // The map holds exactly one entry. fastjson turns it into an object such as {"<localized
        // label>":"1.0.26.ed5ee75"}.
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        // The key is a string resource, so the JSON key follows the device language.
        String key = getString(R.string.common_me_about_appinfo_version);
        // The copied value has no leading "v", unlike the text displayed by initView.
        dataMap.put(key, "1.0.26.ed5ee75");
        String version = JSON.toJSONString(dataMap);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(version);
        BLCommonUtils.toastShow(this, R.string.common_general_successful_copy);
    }

    private void initData() {

    }
}
