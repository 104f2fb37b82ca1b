/*
 * Hosts a device's H5 control panel in a Cordova web view and bridges requests from that page to
 * native screens. onCreate reads the launch extras, copies the Cordova scripts from assets, and
 * loads the local page for the device pid. When the page or device script is missing, it downloads
 * the UI script first and calls loadDeviceUrl again on success. Page-triggered methods store the
 * page's CallbackContext in a field and start another activity. onActivityResult or onResume later
 * answers the page through that stored callback with a JSON string carrying a "status" code.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneSelectDevListActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * loadUrl, addRightBtn, getHelper and mApplication come from the base class. provideDevInfo,
 * h5FolderBasePath, defaultTitle, openAppPropertyPage and openLinkagePage override its hooks.
 */
public class DeviceH5Activity extends BaseCordovaActivity {

    public BLDeviceInfo mBlDeviceInfo;
    public BLModuleInfo mModuleInfo;
    public String       mDeviceUrlParam;
    public String       mLoadUrl;
    public String       mClassName;
    /**
     * A value of 0 selects the device-parameter page. Any other value, including the -1 default
     * used when the extra is absent, selects the index page.
     */
    private int                       mType;
    /**
     * These are passed to startActivityForResult as request codes and matched against requestCode
     * in onActivityResult.
     */
    private static final int          RESULTCODE_DEVICE_AUTH          = 10;
    private static final int          RESULTCODE_CAPTURE              = 11;
    private static final int          RESULTCODE_SELECT_LINKCAGE_PARAM = 6;
    /**
     * Shared by the capture and auth requests, so a newer request of either kind replaces the
     * earlier callback. It is not cleared after a reply.
     */
    private CallbackContext           mCurrentH5Callbacker;
    /**
     * Set by openAppPropertyPage and answered once, then cleared, in onResume.
     */
    private CallbackContext           mPropertyPageH5Callbacker;
    private Button                    mBtnH5Test;
    /**
     * Set by openLinkagePage and answered in onActivityResult with status 0, -1, -2 or -3. It is
     * not cleared afterwards.
     */
    private CallbackContext           mDeviceLinkageParamSelectCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtnH5Test = (Button)findViewById(R.id.btn_h5test);
        mBtnH5Test.setVisibility(View.GONE);
        // The listeners read mModuleInfo and mBlDeviceInfo only at click time, so registering them
        // before initData is fine.
        setListener();
        // initData must run before loadDeviceUrl, because loadDeviceUrl dereferences
        // mBlDeviceInfo.
        initData();
        loadDeviceUrl();
    }

    private void initData() {
        mBlDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mType =  getIntent().getIntExtra("INTENT_TYPE", -1);
        mClassName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviceUrlParam = getIntent().getStringExtra("INTENT_PARAM");
    }

    private void loadDeviceUrl() {
        // Runs on every call, including the retry that follows a successful download.
        copyAssertJSToAPP();
        String urlStr = null;
        if (mType == 0) {
            urlStr = BLStorageUtils.getH5DeviceParamPath(mBlDeviceInfo.getPid());
        } else {
            urlStr = BLStorageUtils.getH5IndexPath(mBlDeviceInfo.getPid());
        }
        mLoadUrl = "file:///" + urlStr;
        if (!TextUtils.isEmpty(mDeviceUrlParam)) {
            mLoadUrl += mDeviceUrlParam;
        }

        String path = BLStorageUtils.getScriptAbsolutePath(mBlDeviceInfo.getPid());
        // The page file and the device script must both exist before anything loads. Otherwise a
        // download starts, and its success calls this method again; a successful download that
        // still leaves a file missing starts another download.
        if (TextUtils.isEmpty(urlStr) ||!new File(urlStr).exists()||!new File(path).exists()) {
            downLoadDevUiScript();
        } else {
            mLoadUrl += "?language="+BLCommonUtils.getLanguage();
            loadUrl(mLoadUrl);
        }
    }

    public void copyAssertJSToAPP(){
        // The targets are in the SDK's UI folder, where the loaded pages sit alongside the
        // scripts.
        String cordovaJsPath = BLLet.Controller.queryUIPath() + File.separator+ "cordova.js";
        String cordovaPluginJsPath =BLLet.Controller.queryUIPath() + File.separator+ "cordova_plugins.js";
        BLFileUtils.copyAssertToSDCard(this,"js/cordova.js",cordovaJsPath);
        BLFileUtils.copyAssertToSDCard(this,"js/cordova_plugins.js",cordovaPluginJsPath);

    }

    private void downLoadDevUiScript() {
        mApplication.mBLSDKUtils.downLoadDevUiScriptAsync(mBlDeviceInfo.getPid(),
                new BLSDKUtils.OnDeviceResourceDownloadListener() {

                    // Created in onStart; onComplete dismisses it and assumes onStart has already
                    // run.
                    private BLProgressDialog blProgressDialog;


                    @Override
                    public void onStart() {
                        blProgressDialog = BLProgressDialog.createDialog(DeviceH5Activity.this, R.string.downing);
                        blProgressDialog.show();
                    }

                    @Override
                    public void onComplete(boolean isSuccess) {
                        // If the activity is already finishing, this returns before dismissing the
                        // dialog and neither loads the page nor shows an error.
                        if (isFinishing()) {
                            return;
                        }
                        blProgressDialog.dismiss();
                        if (isSuccess) {
                            loadDeviceUrl();

                        } else {
                            Toast.makeText(DeviceH5Activity.this, R.string.downing_res_fail, Toast.LENGTH_SHORT).show();
                            // A failed download leaves the screen, so the panel is never shown
                            // without its files.
                            back();
                        }
                    }
                });
    }

    private void setListener() {
        // The event is logged with moduleId and did only when a module is known; otherwise it is
        // logged with an empty map. The more screen always receives both extras, even when the
        // module is null.
        addRightBtn(getResources().getDrawable(R.drawable.btn_more), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                if (mModuleInfo != null) {
                    params.put("moduleId", mModuleInfo.getModuleId());
                    params.put("did", mModuleInfo.getDid());
                }
                BLAppStatsticUtils.setEventOnClick("dev_more_option", params);

                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.setClass(DeviceH5Activity.this, CommonModuleMoreActivity.class);
                startActivity(intent);
            }
        });

        // The test button is hidden in onCreate, so this path runs only if its visibility is
        // changed elsewhere.
        mBtnH5Test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetH5Url();
            }
        });
    }

    /**
     * The entered text replaces mLoadUrl as typed, without the language suffix that loadDeviceUrl
     * appends. Empty input only shows a toast.
     */
    private void resetH5Url() {
        BLAlert.showEditDilog(DeviceH5Activity.this,"H5 Reset","","","input url","ok","cancel",new BLAlert.BLEditDialogOnClickListener() {
            @Override
            public void onClink(String text) {
                if(!TextUtils.isEmpty(text))
                {
                    mLoadUrl = text;
                    loadUrl(text);
                }else{
                    BLCommonUtils.toastShow(DeviceH5Activity.this,"can not be empty");
                }
            }

            @Override
            public void onClinkCacel(String text) {

            }
        });
    }

    /**
     * Called from onResume, so the module is re-queried and the title refreshed on every resume.
     * The module name is preferred over the device name.
     */
    private void initView() {
        querDeviceModule();
        if(mModuleInfo!=null)
        {
            setTitle(mModuleInfo.getName());
        }else if(mBlDeviceInfo!=null)
        {
            setTitle(mBlDeviceInfo.getName());
        }
    }

    /**
     * A sub-device (non-empty pdid) is looked up by (pdid, did); otherwise by (did, null). For
     * example, did D1 with pdid G1 queries (G1, D1), and did D2 with an empty pdid queries (D2,
     * null). On SQLException, mModuleInfo keeps its previous value.
     */
    public void querDeviceModule() {
        if (null == mBlDeviceInfo) {
            return;
        }
        try {
            mModuleInfo = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(
                    TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? mBlDeviceInfo.getDid() : mBlDeviceInfo.getPdid(),
                            TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? null : mBlDeviceInfo.getDid());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void toCaptureActivity(CallbackContext callbackContext) {
        mCurrentH5Callbacker = callbackContext;
        Intent intent = new Intent();
        intent.setClass(this, CaptureCommActivity.class);
        // The extra carries the string resource id as an int, not the text.
        intent.putExtra("INTENT_NAME", R.string.str_common_sweep_code);
        this.startActivityForResult(intent, RESULTCODE_CAPTURE);
    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mBlDeviceInfo;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the module before any pending property-page reply is sent.
        initView();

        // This callback is cleared after its reply, so status 0 is sent once, on the return from
        // the property page.
        if (mPropertyPageH5Callbacker != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mPropertyPageH5Callbacker.success(jsonObject.toString());
            mPropertyPageH5Callbacker = null;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && requestCode == RESULTCODE_DEVICE_AUTH) {
            // The page receives the device did and the string returned under INTENT_VALUE. A null
            // string sends nothing.
            String ticket = intent.getStringExtra("INTENT_VALUE");
            if (ticket != null && mCurrentH5Callbacker != null) {
                JSONObject resultData = new JSONObject();
                try {
                    resultData.put("did",mBlDeviceInfo.getDid());
                    resultData.put("ticket",ticket);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCurrentH5Callbacker.success(resultData.toString());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RESULTCODE_CAPTURE) {// 二维码界面返回
            // The scanned string is sent twice, under "data" and "qrCode", with status 0; for
            // example, a scan of X gives {"data":"X","status":0,"qrCode":"X"}.
            String result = intent.getStringExtra("INTENT_CODE");
            if (mCurrentH5Callbacker != null) {
                JSONObject resultData = new JSONObject();
                try {
                    resultData.put("data", result);
                    resultData.put("status", 0);
                    resultData.put("qrCode",result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCurrentH5Callbacker.success(resultData.toString());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == RESULTCODE_SELECT_LINKCAGE_PARAM) {
            BLModuleDevInfo devInfo = (BLModuleDevInfo)intent.getSerializableExtra("INTENT_OBJECT");
            if (devInfo != null && mDeviceLinkageParamSelectCallback != null) {
                // The cache key is sdid when present, otherwise did.
                String pid = TextUtils.isEmpty(devInfo.getSdid())?devInfo.getDid():devInfo.getSdid();
                BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(pid);

                if (null != blDeviceInfo) {

                    // Applies the same parent/child rule as querDeviceModule to find the module
                    // whose name replaces the device name.
                    String pdidStr = TextUtils.isEmpty(blDeviceInfo.getPdid()) ? blDeviceInfo.getDid() : blDeviceInfo.getPdid();
                    String didStr = TextUtils.isEmpty(blDeviceInfo.getPdid()) ? null : blDeviceInfo.getDid();

                    BLModuleInfo moduleInfo = getDidModuleInfo(pdidStr, didStr);
                    String devName = blDeviceInfo.getName();
                    if(moduleInfo != null){
                        devName = moduleInfo.getName();
                    }

                    // The chosen device's extend field holds the command as JSON.
                    BLCutomSceneCmdItemInfo cmdInfo = JSON.parseObject(devInfo.getExtend(), BLCutomSceneCmdItemInfo.class);
                    List<BLCustomSceneCmdParam> cmdParamList = cmdInfo.getCmdParamList();
                    try {
                        org.json.JSONArray jsonParams = new org.json.JSONArray();
                        // Each param group becomes {"params":[...],"vals":[...],"name":command
                        // name}. For example, params ["pwr"] with vals [[{val:1}]] gives
                        // {"params":["pwr"],"vals":[1],"name":...}.
                        for (BLCustomSceneCmdParam bLCustomSceneCmdParam : cmdParamList) {
                            JSONObject jsonCmd = new JSONObject();
                            org.json.JSONArray paramArray = new org.json.JSONArray();
                            List<String> parmas = bLCustomSceneCmdParam.getParams();
                            for (String param : parmas) {
                                paramArray.put(param);
                            }
                            jsonCmd.put("params", paramArray);
                            org.json.JSONArray valsArray = new org.json.JSONArray();
                            List<ArrayList<BLStdData.Value>> vals = bLCustomSceneCmdParam.getVals();
                            for (ArrayList<BLStdData.Value> bLSceneValueInfos : vals) {
                                // Only the first Value of each inner list is sent. An empty inner
                                // list throws here, and the catch below reports status -3.
                                BLStdData.Value stdJSONValue = bLSceneValueInfos.get(0);
                                valsArray.put(stdJSONValue.getVal());
                            }
                            jsonCmd.put("vals", valsArray);
                            jsonCmd.put("name", cmdInfo.getName());
                            jsonParams.put(jsonCmd);
                        }

                        JSONObject resulJSONObject = new JSONObject();
                        JSONObject subResulJSONObject = new JSONObject();
                        subResulJSONObject.put("did",blDeviceInfo.getDid());
                        subResulJSONObject.put("gatewayDid",blDeviceInfo.getPdid());
                        // Passes the command name and the device or module name to
                        // fixedStringReplaceFirst with an empty replacement.
                        subResulJSONObject.put("name",BLCommonUtils.fixedStringReplaceFirst(cmdInfo.getName(),devName,""));
                        subResulJSONObject.put("cmds",jsonParams);
                        resulJSONObject.put("status",0);
                        resulJSONObject.put("data",subResulJSONObject);

                        mDeviceLinkageParamSelectCallback.success(resulJSONObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("status", -3);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                        mDeviceLinkageParamSelectCallback.success(jsonObject.toString());
                    }
                }else{
                    // Status -2 means the selected device is not in the device cache.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", -2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mDeviceLinkageParamSelectCallback.success(jsonObject.toString());
                }
            } else if (mDeviceLinkageParamSelectCallback != null) {
                // Status -1 means the selection screen returned no device object.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status",-1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mDeviceLinkageParamSelectCallback.success(jsonObject.toString());
            }
        }
    }

    /**
     * Returns null when the query throws, which the caller treats like an unnamed module.
     */
    private BLModuleInfo getDidModuleInfo(String pdid, String did) {
        try {
            return new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(pdid, did);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void openAppPropertyPage(CallbackContext callbackContext) {
        mPropertyPageH5Callbacker = callbackContext;
        Intent intent  = new Intent();
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.setClass(this, CommonModuleMoreActivity.class);
        startActivity(intent);

    }

    @Override
    public void openLinkagePage(CallbackContext callbackContext, String productId, ArrayList<String> funcSelectedArr, ArrayList<String> funcRefrenceArr) {
        mDeviceLinkageParamSelectCallback = callbackContext;
        Intent intent = new Intent();
        intent.setClass(this, SceneSelectDevListActivity.class);
        intent.putExtra("INTENT_ID", productId);
        intent.putStringArrayListExtra("INTENT_ARRAY", funcSelectedArr);
        intent.putStringArrayListExtra("INTENT_ARRAY_REF", funcRefrenceArr);
        startActivityForResult(intent, RESULTCODE_SELECT_LINKCAGE_PARAM);
    }

    @Override
    public String h5FolderBasePath() {
        // Depends on mBlDeviceInfo from the launch intent; it has no null check.
        return BLStorageUtils.getH5Folder(mBlDeviceInfo.getPid());
    }

    @Override
    public String defaultTitle() {
        // Returns null when no module is known, and does not fall back to the device name the way
        // initView does.
        if(mModuleInfo!=null)
        {
            return mModuleInfo.getName();
        }
        return null;
    }

    public void toDevAuthActivity(String value, CallbackContext callbackContext) {
        mCurrentH5Callbacker = callbackContext;
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_VALUE", value);
        // With FLAG_ACTIVITY_CLEAR_TOP, an auth screen already above this one in the task is
        // reused instead of stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, DeviceAuthActivity.class);
        startActivityForResult(intent, RESULTCODE_DEVICE_AUTH);
    }

    /**
     * Fire-and-forget: no callback is stored. The module goes under INTENT_MODULE, while the other
     * launches here use INTENT_MODEL.
     */
    public void toVDeviceGroupSetActivity(BLDevParamsGroupInfo blDevParamsGroupInfo) {
        Intent intent = new Intent();
        intent.setClass(this, DeviceGroupSetActivity.class);
        intent.putExtra("INTENT_PARAM", blDevParamsGroupInfo);
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_MODULE", mModuleInfo);
        startActivity(intent);
    }
    /**
     * Only devices with an empty pdid are checked.
     */
    private void checkDevFwVersion() {
        if (TextUtils.isEmpty(mBlDeviceInfo.getPdid())) {
            new QueryFwNewVersionTask().execute();
        }
    }

    /**
     * The cloud query runs off the main thread. onPostExecute then offers an upgrade only while
     * the activity is still active.
     */
    private class QueryFwNewVersionTask extends AsyncTask<Void, Void, FwVersionInfo> {

        @Override
        protected FwVersionInfo doInBackground(Void... voids) {
            BLFwVersionParser bLFwVersionParser = new BLFwVersionParser();
            return bLFwVersionParser.queryCloudNewFwVersion(DeviceH5Activity.this,mBlDeviceInfo);
        }

        @Override
        protected void onPostExecute(final FwVersionInfo fwVersionInfo) {
            super.onPostExecute(fwVersionInfo);
            // A null result shows no dialog.
            if (fwVersionInfo != null && !isFinishing()) {
                BLAlert.showAlert(DeviceH5Activity.this, getString(R.string.str_common_hint), getString(R.string.str_new_fw_update_hint), getString(R.string.str_common_upgrade), new BLStyleDialog.OnBLDialogBtnListener() {

                    @Override
                    public void onClick(Button btn) {
                        Intent intent = new Intent();
                        // The firmware screen gets the device did, the version info and a true
                        // INTENT_ACTION flag.
                        intent.putExtra("INTENT_ID", mBlDeviceInfo.getDid());
                        intent.putExtra("INTENT_OBJECT", fwVersionInfo);
                        intent.putExtra("INTENT_ACTION", true);
                        intent.setClass(DeviceH5Activity.this, DevFirmwareVersionInfoActivity.class);
                        DeviceH5Activity.this.startActivity(intent);
                    }
                }, getString(R.string.str_common_cancel), new BLStyleDialog.OnBLDialogBtnListener() {

                    @Override
                    public void onClick(Button btn) {
                        // Declining the upgrade closes this panel rather than just the dialog.
                        finish();
                    }
                });
            }
        }
    }

}
