/*
 * Acts as the Cordova plugin through which the HTML5 device pages call into the native app.
 * execute takes an action name and a JSON argument array, dispatches on the name, and each handler
 * answers through the CallbackContext it was given. A handler may build its JSON reply at once
 * from the user, the family, the device cache, the module database or the SDK, or it may start an
 * AsyncTask that answers later, or it may open another activity. Every execute call first
 * refreshes the host activity and application fields that the handlers read, and many handlers
 * also cast the host to DeviceH5Activity to reach its current device. A cache file carries preset
 * data from openDeviceControlPage to a later getPresetData and is deleted by closeWebView, and the
 * notification action parks one callback that pushJSNotification answers once.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.broadlinkrfswitch.BLRFCustomSwitchLearningCode;
import cn.com.broadlink.broadlinkrfswitch.BLRFSwitch;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ContactServiceActivity;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppLocationImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.H5PrivateDataProvider;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceFactory;
import cn.com.broadlink.econtrol.plus.plugin.data.AcIrCodeProfile;
import cn.com.broadlink.econtrol.plus.plugin.data.BLJSDeviceInfo;
import cn.com.broadlink.econtrol.plus.plugin.data.BLJsBaseResult;
import cn.com.broadlink.econtrol.plus.plugin.unify.BLIRCodeHelper;
import cn.com.broadlink.econtrol.plus.plugin.unify.TaskJsBridgeCloudService;
import cn.com.broadlink.econtrol.plus.plugin.unify.TaskJsBridgeHttpRequest;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.ircode.BLIRCode;
import cn.com.broadlink.ircode.result.BLIrdaConDataResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLQueryIRCodeParams;
import cn.com.broadlink.sdk.result.controller.BLIRCodeDataResult;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three should... hooks all return true, so Cordova applies no URL restriction of its own to
 * pages that use this bridge; every other entry point comes in through execute.
 */
public class BLNativeBridge extends CordovaPlugin implements BLPluginInterfacer {

    /**
     * Application object taken from the host activity on each execute call; handlers use its
     * mBLDeviceManager as the in-memory device cache for lookups by did.
     */
    private EControlApplication mApplaction;
    /**
     * Host activity captured at the start of each execute call and used to start activities, open
     * DAO helpers, show toasts and dialogs. It is only set once execute has run, so AddProductTask
     * and the listeners read whichever host made the latest call.
     */
    private BaseCordovaActivity mBaseActivity;

    /**
     * Callback kept by the notification action until pushJSNotification answers it; it holds at
     * most one pending callback, and a later registration replaces an earlier unanswered one.
     */
    private CallbackContext mNotificationCallbackContext;

    /**
     * Single entry point for every JS call. The host and application fields are reread first, so
     * handlers always see the activity that issued this call. The method returns the handler's own
     * result; an empty or unmatched action returns false, which Cordova reports to the page as an
     * invalid action. A JSONException thrown while a handler parses its arguments leaves through
     * this method's throws clause, and Cordova then answers the call with an error.
     */
    @Override
    public boolean execute(String action, JSONArray param, CallbackContext callbackContext) throws JSONException {
        mBaseActivity = (BaseCordovaActivity) this.cordova.getActivity();
        mApplaction = mBaseActivity.mApplication;
        BLLog.d("BLNativeBridge", "action:" + action);
        // Logging the raw argument array next to the action name makes it possible to match a page
        // call to the handler that ran.
        if (param != null) {
            BLLog.d("BLNativeBridge", "param:" + param.toString());
        }

        // The switch is only entered for a non-empty name, since switching on a null String throws
        // NullPointerException in Java.
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "init":
                    return init(param, callbackContext);
                case "getAppSettings":
                    return getAppSetting(callbackContext);
                case "getSystemSettings":
                    return getSystemSettings(callbackContext);
                case "getUserInfo":
                    return getUserInfo(callbackContext);
                case "getFamilySceneList":
                    return getSceneList(callbackContext);
                case "getDeviceList":
                    return getDeviceList(callbackContext);
                case "getPresetData":
                    return readPresetData(callbackContext);
                case "httpRequest":
                    return httpRequerst(param, callbackContext);
                case "deviceinfo":
                    return deviceInfo(callbackContext);
                case "notification":
                    return saveNotification(param, callbackContext);
                case "devicecontrol":
                    return deviceControl(param, callbackContext);
                case "devStatusQuery":
                    return queryDevStatus(param, callbackContext);
                case "deviceAuth":
                    return toDevAuthActivity(param, callbackContext);
                case "wifiInfo":
                    return getWifiInfo(callbackContext);
                case "checkDeviceAuth":
                    return queryAuth(param, callbackContext);
                // Both scan action names lead to the same capture page and the same callback
                // handling.
                case "openScanPage":
                case "openQrScanPage":
                    return toScanActivity(callbackContext);
                case "getFamilyInfo":
                    return getFamilyInfo(callbackContext);
                case "getDeviceProfile":
                    return queryDevProfile(param, callbackContext);
                case "getDeviceRoom":
                    return getDevRoom(param, callbackContext);
                case "openDeviceControlPage":
                    return openControlPage(param, callbackContext);
                case "closeWebView":
                    return closeWebViewActivity();
                case "gpsLocation":
                    return gpsLocation(callbackContext);
                case "accountSendVCode":
                    return accountSendVCode(param, callbackContext);
                case "openUrl":
                    return openUrl(param, callbackContext);
                case "deleteFamilyDeviceList":
                    return deleteFamilyDeviceList(param, callbackContext);
                case "getGetwaySubDeviceList":
                    return getSubDeviceList(param, callbackContext);
                case "cloudServices":
                    return cloudService(param, callbackContext);
                case "addDeviceToFamily":
                    return addDeviceToFamily(param, callbackContext);
                case "openDevicePropertyPage":
                    return openDevicePropertyPage(param, callbackContext);
                case "addDeviceToNetworkInit":
                    return addDeviceToNetworkInit(param, callbackContext);
                case "getDeviceLoadInfo":
                    return getDeviceLoadInfo(param, callbackContext);
                case "setDeviceLoadInfo":
                    return setDeviceLoadInfo(param, callbackContext);
                case "getLinkageList":
                    return getLinkageList(callbackContext);
                case "h5DataUpload":
                    return h5DataUpload(param, callbackContext);
                case "openGatewaySubProductCategoryListPage":
                    return openGatewaySubProductCategoryListPage(param, callbackContext);
                case "phoneVibrate":
                    return phoneVibrate(callbackContext);
                case "openSupportPage":
                    return openSupportPage(callbackContext);
                case "resourceUpload":
                    return resourceUpload(param, callbackContext);
                case "openProductAddPage":
                    return openProductAdPage(param, callbackContext);
                case "deviceLinkageParamsSet":
                    return setDeviceLinkageParam(param, callbackContext);
                case "h5PrivateData":
                    return h5PrivateData(param, callbackContext);
                case "getHost":
                    return getAppHost(callbackContext);
                case "openDeviceVirtualGroupsSetPage":
                    return openDeviceVirtualGroupsSetPage(param, callbackContext);
                case "cloudAcDownload":
                    return downloadCloudAcIrCode(param, callbackContext);
                case "cloudAcIrCode":
                    return cloudAcIrCode(param, callbackContext);
                case "randomIRCode":
                    return randomIrCode(param, callbackContext);
                case "cordovaLoading":
                    return cordovaLoading(param, callbackContext);
            }
        }

        return false;
    }

    /**
     * Returning true lets the web view navigate to any URL when Cordova asks this plugin.
     */
    @Override
    public Boolean shouldAllowNavigation(String url) {
        return true;
    }

    /**
     * Returning true lets the web view load any resource URL when Cordova asks this plugin.
     */
    @Override
    public Boolean shouldAllowRequest(String url) {
        return true;
    }

    /**
     * The reply is sent later by QueryLinkageListTask on AsyncTask's default serial executor, so
     * true here only tells Cordova that the action was accepted.
     */
    private boolean getLinkageList(CallbackContext callbackContext) {
        new QueryLinkageListTask(this.cordova.getActivity(), callbackContext).execute();
        return true;
    }

    /**
     * Accepts the call and parses its first argument as a JSON object; a malformed argument is
     * logged rather than reported, and true is returned in every case.
     */
    private boolean cordovaLoading(JSONArray param, CallbackContext callbackContext) {
        if (param != null && param.length() > 0) {
            try {
                String paramJosn = param.getString(0);
                JSONObject paramObject = new JSONObject(paramJosn);
                paramObject.optBoolean("loadCompleted");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Answers the page's start-up handshake with the bridge version string, app version code and
     * name, the platform, the SDK license id and license, the package name, the cloud platform
     * label and the current language. When a first argument is given it must be a JSON object
     * string, or the JSONException leaves through execute and no success is sent.
     */
    private boolean init(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param != null && param.length() > 0) {
            String paramJosn = param.getString(0);
            JSONObject paramObject = new JSONObject(paramJosn);
            paramObject.optBoolean("supportNightMode", false);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", "1.0.26.ed5ee75");
        jsonObject.put("appVersionCode", BLAppUtils.getAppVersionCode());
        jsonObject.put("appVersionName", BLAppUtils.getAppVersionName());
        jsonObject.put("platform", "android");
        jsonObject.put("lid", BLLet.getLicenseId());
        jsonObject.put("license", BLLet.getLicense());
        jsonObject.put("appid", BLAppUtils.getApp().getPackageName());
        jsonObject.put("cloudPlatform", "serverCluster");
        jsonObject.put("language", BLCommonUtils.getLanguage());
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Replies with status 0 and the base URL of the app's HTTP service as held in
     * AppServiceFactory, the same host the app's own requests use.
     */
    private boolean getAppHost(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", 0);
            jsonObject.put("host", AppServiceFactory.BASE_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Replies with the current Wi-Fi SSID under ssid. On the versions named below with location
     * services off it also asks the host to start location setup, and this requires the host to be
     * a DeviceH5Activity, or the cast throws.
     */
    private boolean getWifiInfo(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ssid", BLCommonUtils.getWIFISSID(cordova.getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // on newer Android versions the SSID can only be read with location enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(cordova.getActivity())) {
            ((DeviceH5Activity) cordova.getActivity()).initLocation();
        }
        // The reply goes out right after initLocation is started and does not wait for it, so it
        // carries the SSID as read before location setup.
        callbackContext.success(jsonObject.toString());

        return true;
    }

    /**
     * Copies the logged-in user's id, nickname, user name, icon path and login session into the
     * reply. A JSON failure is only logged and the fields already put are still sent.
     */
    private boolean getUserInfo(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AppContents.getUserInfo().getUserId());
            jsonObject.put("nickName", AppContents.getUserInfo().getUserNickName());
            jsonObject.put("userName", AppContents.getUserInfo().getUserName());
            jsonObject.put("userIcon", AppContents.getUserInfo().getUserIconPath());
            jsonObject.put("loginSession", AppContents.getUserInfo().getSession());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Reads the family selected on the home page through the static
     * HomePageActivity.mBlFamilyInfo, so it depends on that field having been set before the H5
     * page opened.
     */
    private boolean getFamilyInfo(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("familyId", HomePageActivity.mBlFamilyInfo.getFamilyId());
            jsonObject.put("familyName", HomePageActivity.mBlFamilyInfo.getName());
            jsonObject.put("familyIcon", HomePageActivity.mBlFamilyInfo.getIconPath());
            // the family location may be missing
            if (HomePageActivity.mBlFamilyInfo.getLocationObject() != null) {
                jsonObject.put("countryCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
                jsonObject.put("provinceCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getProvince());
                jsonObject.put("cityCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getCity());
            }
            // isAdmin is true only when the family's admin id equals the logged-in user's id.
            jsonObject.put("isAdmin", HomePageActivity.mBlFamilyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Starts a location request and answers from its listener, so the reply comes asynchronously
     * with city, address, longitude and latitude; the true return only means the request was
     * started.
     */
    private boolean gpsLocation(final CallbackContext callbackContext) {
        AppLocationImpl appLocation = new AppLocationImpl(mBaseActivity);
        appLocation.initLocation(new AppLocationImpl.OnLocationChangeListener() {
            @Override
            public void onChange(AppLocationImpl.LocationInfo locationInfo) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("city", locationInfo.getCity());
                    jsonObject.put("address", locationInfo.getAddress());
                    jsonObject.put("longitude", locationInfo.getLongitude());
                    jsonObject.put("latitude", locationInfo.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // No reply is sent once the host is finishing, because the page that asked is
                // being torn down.
                if (!mBaseActivity.isFinishing()) {
                    callbackContext.success(jsonObject.toString());
                }
            }
        });
        return true;
    }

    /**
     * Opens the H5 control page for a device picked by the page. The first argument gives did, an
     * optional sdid that takes priority, an extend string passed on as INTENT_PARAM, and optional
     * data cached to file for the new page to read through getPresetData. An empty argument array
     * does nothing and still returns true.
     */
    private boolean openControlPage(JSONArray param, CallbackContext callbackContext) {
        if (param.length() > 0) {
            String did = null;
            String extend = null;
            try {
                String paramJosn = param.getString(0);
                JSONObject paramObject = new JSONObject(paramJosn);
                did = paramObject.optString("did");
                String sdid = paramObject.optString("sdid");
                extend = paramObject.optString("extend");

                // The cache is written before the device is looked up, so the data is stored even
                // when the device then turns out to be missing from the cache.
                writeH5CacheFileData(paramObject.optString("data"));

                // For a sub device the sdid is the id looked up: did A with sdid B opens device B,
                // while did A with no sdid opens A.
                if (!TextUtils.isEmpty(sdid)) {
                    did = sdid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // After a parse error the id is cleared, so the cache lookup is skipped and the
                // not-found toast is shown instead.
                did = null;
            }
            if (extend != null) {
                BLLog.e("BLNativeBridge", "extend value:" + extend);
            }

            BLDeviceInfo blDevice = null;
            if (!TextUtils.isEmpty(did)) {
                // Only devices already in the in-memory cache can be opened; no database or
                // network lookup is tried.
                blDevice = this.mApplaction.mBLDeviceManager.queryDeivceFromCache(did);
            }

            if (blDevice != null) {
                Intent intent = new Intent();
                intent.setClass(mBaseActivity, DeviceH5Activity.class);
                intent.putExtra("INTENT_DEVICE", blDevice);
                intent.putExtra("INTENT_PARAM", extend);
                mBaseActivity.startActivity(intent);
            } else {
                BLLog.e("BLNativeBridge", "DeviceInfo is Null");
                // Cordova does not call plugin actions on the UI thread, so the toast is posted
                // with runOnUiThread.
                mBaseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLCommonUtils.toastShow(mBaseActivity, R.string.str_main_free_device);
                    }
                });

            }
        }
        // true is returned on every path, including when no page was opened; the user learns of a
        // missing device only through the toast.
        return true;
    }

    /**
     * Replies with the cached preset string under data. When reading the cache file yields null
     * the reply is the empty object {}.
     */
    private boolean readPresetData(CallbackContext callbackContext) {
        String filePrefData = readH5CacheFileData();
        JSONObject jsonObject = new JSONObject();
        if (filePrefData != null) {
            try {
                jsonObject.put("data", filePrefData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Lists every cached device that has a module record, taking name and icon from that record
     * and the online state from the SDK. A sub device is queried through its parent.
     */
    private boolean getDeviceList(CallbackContext callbackContext) throws JSONException {
        List<BLDeviceInfo> devList;

        try {
            devList = this.mApplaction.mBLDeviceManager.getDevList();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (BLDeviceInfo devInfo : devList) {

                String did;
                // A device with a parent id is a sub device: the parent id becomes the lookup did
                // and its own id the sdid. A sub device S under parent P is looked up as (P, S)
                // and its state queried for P, while a top-level device D is looked up as (D,
                // null).
                if (TextUtils.isEmpty(devInfo.getPdid())) {
                    did = devInfo.getDid();
                } else {
                    did = devInfo.getPdid();
                }
                String sdid = TextUtils.isEmpty(devInfo.getPdid()) ? null : devInfo.getDid();
                BLModuleInfo moduleInfo = getDidModuleInfo(did, sdid);
                // Devices without a module row in the local database are left out of the list
                // entirely.
                if (moduleInfo != null) {
                    JSONObject object = new JSONObject();
                    // did and pdid are reported as stored on the device, even though the module
                    // lookup and state query used the parent id for a sub device.
                    object.put("did", devInfo.getDid());
                    object.put("pdid", devInfo.getPdid());
                    object.put("mac", devInfo.getMac());
                    object.put("pid", devInfo.getPid());
                    object.put("name", moduleInfo == null ? devInfo.getName() : moduleInfo.getName());
                    object.put("lock", devInfo.isLock());
                    object.put("password", devInfo.getPassword());
                    object.put("icon", moduleInfo.getIconPath());
                    object.put("deviceStatus", BLLet.Controller.queryDeviceState(did));

                    jsonArray.put(object);
                }
            }
            jsonObject.put("deviceList", jsonArray);
            callbackContext.success(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
        return true;
    }

    /**
     * Lists the sub devices of a gateway in the current family with their room, and when the page
     * passes protocol names it also groups the sub devices by protocol under protocolDevList.
     */
    private boolean getSubDeviceList(JSONArray param, CallbackContext callbackContext) throws JSONException {
        BLDeviceManager deviceManager = mApplaction.mBLDeviceManager;
        try {
            BLModuleInfoDao moduleDao = new BLModuleInfoDao(mBaseActivity.getHelper());
            BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(mBaseActivity.getHelper());

            String controlDeviceID = null;
            List<String> protocols = new ArrayList<>();
            JSONObject protocolDevMap = new JSONObject();
            // The first argument may give the gateway did and a protocols array; empty protocol
            // names are skipped.
            if (param != null && param.length() >= 1) {
                String json = param.getString(0);
                JSONObject jsonObject = new JSONObject(json);
                controlDeviceID = jsonObject.optString("did");
                JSONArray protocolArray = jsonObject.optJSONArray("protocols");
                if (protocolArray != null) {
                    for (int i = 0; i < protocolArray.length(); i++) {
                        if (!TextUtils.isEmpty(protocolArray.getString(i))) {
                            protocols.add(protocolArray.getString(i));

                            // Each requested protocol starts out with an empty array so that later
                            // appends always find one; protocols ["x","y"] start the map as
                            // {"x":[],"y":[]}, and a protocol with no matching device stays empty
                            // in the reply.
                            protocolDevMap.put(protocolArray.getString(i), new JSONArray());
                        }
                    }
                }
            }
            // Without a did the host page's own device is used as the gateway, which requires the
            // host to be a DeviceH5Activity.
            if (TextUtils.isEmpty(controlDeviceID)) {
                controlDeviceID = ((DeviceH5Activity) cordova.getActivity()).mBlDeviceInfo.getDid();
            }

            List<BLModuleInfo> blSubDevice = new ArrayList<>();
            // Sub-device modules are taken from the local database for the family selected on the
            // home page and the chosen gateway.
            List<BLModuleInfo> modules2 = moduleDao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), controlDeviceID);
            BLDeviceInfo mBLDeviceGateway = deviceManager.queryDeivceFromCache(controlDeviceID);
            // The filter below applies only when the gateway is in the cache, has no parent of its
            // own and its pid marks it as an RM device; in every other case all modules returned
            // by the DAO are kept.
            if (mBLDeviceGateway != null && TextUtils.isEmpty(mBLDeviceGateway.getPdid())) {
                if (BLDevSrvConstans.isRMDevice(mBLDeviceGateway.getPid())) {
                    for (BLModuleInfo moduleInfo : modules2) {
                        // drop type 3 modules without a sub device id and all type 14 modules
                        if ((moduleInfo.getType() == BLModuleType.T_DEVICE && !TextUtils.isEmpty(moduleInfo.getSubDevId())) ||
                                (moduleInfo.getType() != BLModuleType.T_DEVICE && moduleInfo.getType() != BLModuleType.T_CTRL_CENTRE)) {
                            blSubDevice.add(moduleInfo);
                        }
                    }
                } else {
                    blSubDevice.addAll(modules2);
                }
            } else {
                blSubDevice.addAll(modules2);
            }
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (BLModuleInfo moduleInfo : blSubDevice) {
                // The module's sub device id also keys the device cache; when that device is not
                // cached the entry still appears but without pid and without protocol grouping.
                BLDeviceInfo deviceInfo = deviceManager.queryDeivceFromCache(moduleInfo.getSubDevId());

                JSONObject object = new JSONObject();
                object.put("did", moduleInfo.getSubDevId());      //subdevice did
                object.put("icon", moduleInfo.getIconPath());
                if (deviceInfo != null) {
                    object.put("pid", deviceInfo.getPid());
                }
                object.put("name", moduleInfo.getName());

                // Room id and name are added only when the module has a room id and that room row
                // still exists.
                if (!TextUtils.isEmpty(moduleInfo.getRoomId())) {
                    BLRoomInfo blRoomInfo = roomInfoDao.queryForId(moduleInfo.getRoomId());
                    if (blRoomInfo != null) {
                        object.put("roomId", blRoomInfo.getRoomId());
                        object.put("roomName", blRoomInfo.getName());
                    }
                }
                jsonArray.put(object);

                /**
                 * 添加控制设备协议对应
                 */
                if (!protocols.isEmpty() && deviceInfo != null) {
                    // Grouping skips devices without a profile, devices whose services mark them
                    // as RM, and pids marked as sensor or camera.
                    BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());

                    if (profileInfo != null
                            && !BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())
                            && !BLPidConstants.isSensorDev(deviceInfo.getPid())
                            && !BLPidConstants.isCamera(deviceInfo.getPid())) {
                        // A device that supports several of the requested protocols is appended to
                        // each of their arrays, and each array holds the same JSONObject instance
                        // that was put into deviceList.
                        List<String> subDevProtocol = BLDevSrvConstans.getDevProtocols(profileInfo.getSrvs());
                        for (String protocol : subDevProtocol) {
                            if (protocols.contains(protocol)) {
                                JSONArray protocolObj = protocolDevMap.optJSONArray(protocol);
                                protocolObj.put(object);
                                protocolDevMap.put(protocol, protocolObj);
                            }
                        }
                    }
                }
            }
            jsonObject.put("deviceList", jsonArray);
            jsonObject.put("protocolDevList", protocolDevMap);
            callbackContext.success(jsonObject.toString());
        } catch (final SQLException e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
        return true;
    }

    /**
     * Looks up the module row for a device by did and optional sub-device id. A database error is
     * logged and yields null, which getDeviceList then treats as having no module.
     */
    private BLModuleInfo getDidModuleInfo(String did, String sdid) {
        try {
            BLModuleInfoDao daoinfo = new BLModuleInfoDao(mBaseActivity.getHelper());
            return daoinfo.queryModuleInfoByDeviceId(did, sdid);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replies with id, name and icon of the current family's modules of type 5 from the local
     * database under scenes.
     */
    private boolean getSceneList(CallbackContext callbackContext) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mBaseActivity.getHelper());
            List<BLModuleInfo> sceneInfos = moduleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5);

            JSONArray jsonArray = new JSONArray();
            for (BLModuleInfo sceneInfo : sceneInfos) {
                JSONObject object = new JSONObject();
                object.put("id", sceneInfo.getModuleId());
                object.put("name", sceneInfo.getName());
                object.put("icon", sceneInfo.getIconPath());
                jsonArray.put(object);
            }
            jsonObject.put("scenes", jsonArray);
            callbackContext.success(jsonObject.toString());
            return true;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Looks up the room a device is assigned to through the family-device relation table and
     * replies with its id and name. A missing device entry, a missing room or a lookup error sends
     * no success from here.
     */
    private boolean getDevRoom(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            String did = paramJsonObject.optString("did");
            if (did != null) {
                try {
                    BLRoomInfo blRoomInfo = new FamilyDeviceRelationDao(mBaseActivity.getHelper()).queryDeviceRoom(did);
                    if (blRoomInfo != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", blRoomInfo.getRoomId());
                        jsonObject.put("name", blRoomInfo.getName());
                        callbackContext.success(jsonObject.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Replies with the stored profile for the given pid under profile and, when a UI string file
     * exists for that pid, the JSON object found in that file under description.
     */
    private boolean queryDevProfile(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            String pid = paramJsonObject.optString("pid");
            if (pid != null) {
                // The stored profile string is parsed as a JSON object, so the pid must have a
                // profile stored on the device.
                String profileStr = BLProfileTools.queryProfileStrByPid(pid);
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonProfile = new JSONObject(profileStr);
                jsonObject.put("profile", jsonProfile);

                String uiStringFile = BLStorageUtils.uiStringJSPath(pid);
                String contentStr = BLFileUtils.getStringByFile(uiStringFile);

                if (!TextUtils.isEmpty(contentStr)) {
                    // Keeps the text from the first { to the last } inclusive so that a script
                    // wrapper around the object is dropped: var s = {"a":1}; becomes {"a":1}. A
                    // non-empty file with no braces makes indexOf return -1 and substring throw.
                    contentStr = contentStr.substring(contentStr.indexOf("{"), contentStr.lastIndexOf("}") + 1);
                    JSONObject jsonObject2 = new JSONObject(contentStr);
                    jsonObject.put("description", jsonObject2);
                }
                callbackContext.success(jsonObject.toString());
            }
        }
        return true;
    }

    /**
     * Hands the raw first argument and the callback to the host DeviceH5Activity, which then owns
     * the reply; an empty argument array sends nothing and returns true.
     */
    private boolean toDevAuthActivity(JSONArray param, CallbackContext callbackContext) throws JSONException {
        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            deviceH5Activity.toDevAuthActivity(paramJsonString, callbackContext);
        }
        return true;
    }

    /**
     * Reads the ticket from the first argument and passes it to QueryAuthDevListTask on the shared
     * FULL_TASK_EXECUTOR; the task answers the callback with its result.
     */
    private boolean queryAuth(JSONArray param, CallbackContext callbackContext) throws JSONException {
        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramObject = new JSONObject(paramJsonString);
            String ticket = paramObject.optString("ticket");
            new QueryAuthDevListTask(deviceH5Activity, ticket, callbackContext).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
        return true;
    }

    /**
     * Opens the capture page through the host DeviceH5Activity and hands it the callback, which
     * serves both scan action names.
     */
    private boolean toScanActivity(CallbackContext callbackContext) {
        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
        deviceH5Activity.toCaptureActivity(callbackContext);
        return true;
    }

    /**
     * Registers the callback that the next native notification will answer; no reply is sent now
     * and the arguments are not read.
     */
    private boolean saveNotification(JSONArray param, CallbackContext callbackContext) {
        mNotificationCallbackContext = callbackContext;
        return true;
    }

    /**
     * Reads account and countrycode from the first argument and passes them to
     * AccountSendVCodeTask on FULL_TASK_EXECUTOR, in that order; the task answers the callback.
     */
    private boolean accountSendVCode(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJosn = param.getString(0);
            JSONObject paramObject = new JSONObject(paramJosn);
            String account = paramObject.optString("account");
            String countryCode = paramObject.optString("countrycode");
            if (account == null) {
                return false;
            } else {
                new AccountSendVCodeTask(callbackContext).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, account, countryCode);
            }

        }
        return true;
    }

    /**
     * Opens a URL requested by the page, either through the system or inside the app, and answers
     * success once the activity has been started.
     */
    private boolean openUrl(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJosn = param.getString(0);
            JSONObject paramObject = new JSONObject(paramJosn);
            String url = paramObject.optString("url");
            String platform = paramObject.optString("platform");
            if (url == null) {
                return false;
            } else {
                // Only a platform of exactly "app" stays inside the app; any other value,
                // including an absent one, which optString returns as an empty string, goes to a
                // VIEW intent for the system to resolve.
                if (platform != null && !platform.equals("app")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    mBaseActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    // Inside the app a URL beginning with http, so also https, opens in a plain
                    // Cordova activity.
                    if (url.startsWith("http")) {
                        intent.setClass(mBaseActivity, BaseCordovaActivity.class);
                    } else {
                        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
                        url = "file:///" + BLStorageUtils.languageFolder(deviceH5Activity.mBlDeviceInfo.getPid()) + File.separator + url;
                        intent.setClass(mBaseActivity, DeviceH5Activity.class);
                        intent.putExtra("INTENT_DEVICE", deviceH5Activity.mBlDeviceInfo);
                    }
                    intent.putExtra("INTENT_URL", url);
                    mBaseActivity.startActivity(intent);
                }
                // success is sent right after startActivity returns, before the new page has
                // loaded.
                callbackContext.success();

            }
        }
        return true;
    }

    /**
     * Deletes devices from the family in the background by a list of dids and a list of sub-device
     * dids; either list stays null when its array is absent from the argument.
     */
    private boolean deleteFamilyDeviceList(JSONArray param, CallbackContext callbackContext) throws JSONException {
        List<String> dids = null;
        List<String> sdids = null;
        if (param.length() > 0) {
            String paramJosn = param.getString(0);
            JSONObject paramObject = new JSONObject(paramJosn);
            JSONArray didArray = paramObject.optJSONArray("dids");
            JSONArray sdidArray = paramObject.optJSONArray("sdids");

            if (didArray != null) {
                // fastjson turns the org.json array text into a List of String, so a non-string
                // element is converted by fastjson's own rules.
                dids = JSON.parseArray(didArray.toString(), String.class);
            }
            if (sdidArray != null) {
                sdids = JSON.parseArray(sdidArray.toString(), String.class);
            }
            // DeleteFamilyDeviceListTask runs on AsyncTask's default serial executor and answers
            // the callback when it finishes.
            new DeleteFamilyDeviceListTask(mBaseActivity, dids, sdids, callbackContext).execute();
        }
        return true;
    }

    /**
     * Describes the host page's device to the H5 page as fastjson-serialized BLJSDeviceInfo.
     * Nothing is sent when the host has no current device.
     */
    private boolean deviceInfo(CallbackContext callbackContext) {
        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();

        if (deviceH5Activity != null && deviceH5Activity.mBlDeviceInfo != null) {
            BLDeviceInfo blDeviceInfo = deviceH5Activity.mBlDeviceInfo;
            String did;
            // For a sub device deviceID is the parent id and subDeviceID its own id; for a
            // top-level device subDeviceID is null. The SDK state is always queried for deviceID.
            if (TextUtils.isEmpty(blDeviceInfo.getPdid())) {
                did = blDeviceInfo.getDid();
            } else {
                did = blDeviceInfo.getPdid();
            }
            String subDid = TextUtils.isEmpty(blDeviceInfo.getPdid()) ? null : blDeviceInfo.getDid();

            BLJSDeviceInfo jsDeviceInfo = new BLJSDeviceInfo();
            jsDeviceInfo.setProductID(blDeviceInfo.getPid());
            jsDeviceInfo.setDeviceStatus(BLLet.Controller.queryDeviceState(did));
            jsDeviceInfo.setDeviceID(did);
            jsDeviceInfo.setSubDeviceID(subDid);
            // The module record's name takes priority over the device's own name when the host has
            // loaded a module.
            jsDeviceInfo.setDeviceName(deviceH5Activity.mModuleInfo != null ? deviceH5Activity.mModuleInfo.getName() : blDeviceInfo.getName());
            jsDeviceInfo.setDeviceMac(blDeviceInfo.getMac());
            jsDeviceInfo.setKey(blDeviceInfo.getKey());

            //订阅设备key可能为空
            if (TextUtils.isEmpty(blDeviceInfo.getKey()) && !TextUtils.isEmpty(subDid)) {
                BLDeviceInfo mBLDeviceInfo = this.mApplaction.mBLDeviceManager.queryDeivceFromCache(did);
                if (mBLDeviceInfo != null) {
                    jsDeviceInfo.setKey(mBLDeviceInfo.getKey());
                }
            }

            // networkStatus reflects the phone's own connectivity, as available or unavailable,
            // not whether the device is reachable.
            jsDeviceInfo.getNetworkStatus().setStatus(BLCommonUtils.checkNetwork(deviceH5Activity) ? "available" : "unavailable");
            // user.name carries the logged-in user's account name.
            jsDeviceInfo.getUser().setName(AppContents.getUserInfo().getUserName());
            callbackContext.success(JSON.toJSONString(jsDeviceInfo));
        }
        return true;
    }

    /**
     * Arguments are positional: did, sdid, key, the RPC string, and an optional control handler in
     * fifth place. Fewer than four elements make getString throw a JSONException out of execute.
     */
    private boolean deviceControl(JSONArray param, CallbackContext callbackContext) throws JSONException {
        String did = param.getString(0);
        String sdid = param.getString(1);
        String key = param.getString(2);
        String rpcString = param.getString(3);
        String controlHandler = null;

        if (param.length() >= 5) {
            controlHandler = param.getString(4);
        }

        // A missing did or RPC string is answered at once with an error result carrying code 2000,
        // and no task is started.
        if (TextUtils.isEmpty(did) || TextUtils.isEmpty(rpcString)) {
            BLJsBaseResult jsBaseResult = new BLJsBaseResult();
            jsBaseResult.setCode(2000);
            callbackContext.error(JSON.toJSONString(jsBaseResult));
            return true;
        } else {
            // ControlTask runs on FULL_TASK_EXECUTOR, so several control calls from the page can
            // be in flight at the same time.
            ControlTask controlTask = new ControlTask(this.cordova.getActivity(), controlHandler, callbackContext);
            controlTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, did, sdid, key, rpcString);
            return true;
        }
    }

    /**
     * Opens the add-device page for a device described by the page. The first argument describes
     * the device, the second the product info, and an optional third supplies cancelHandler.
     * Invalid input returns false, which Cordova reports to the page as an invalid action.
     */
    public boolean addDeviceToFamily(JSONArray param, CallbackContext callbackContext) throws JSONException {

        if (param.length() > 0) {

            BLDNADevice blDNADevice;
            String paramJosn = param.getString(0);
            // The product-info argument must be present once the first one is, since getString(1)
            // throws a JSONException otherwise.
            String param1Josn = param.getString(1);

            String cancelHandler = null;
            if (param.length() > 2) {
                String param2Josn = param.getString(2);
                cancelHandler = new JSONObject(param2Josn).optString("cancelHandler");
            }

            blDNADevice = parseDeviceInfo(paramJosn);
            ProductInfoResult.ProductDninfo dninfo = JSON.parseObject(param1Josn, ProductInfoResult.ProductDninfo.class);

            // A device needs a did and either a parent id or a key.
            if (TextUtils.isEmpty(blDNADevice.getDid()) || (TextUtils.isEmpty(blDNADevice.getpDid()) && TextUtils.isEmpty(blDNADevice.getKey()))) {
                return false;
            }

            // Product info must carry a pid, a name and a shortcut icon.
            if (TextUtils.isEmpty(dninfo.getPid()) || TextUtils.isEmpty(dninfo.getName()) || TextUtils.isEmpty(dninfo.getShortcuticon())) {
                return false;
            }

            // Status 0 is sent once the add page has been opened, not once the device has been
            // added.
            mBaseActivity.toAddDeviceActivity(blDNADevice, dninfo, cancelHandler);
            JSONObject object = new JSONObject();
            object.put("status", 0);
            callbackContext.success(object.toString());
            return true;
        }
        return false;
    }

    /**
     * Any non-empty argument array opens the property page; its contents are not read, and the
     * host receives the callback to answer.
     */
    public boolean openDevicePropertyPage(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            mBaseActivity.openAppPropertyPage(callbackContext);
            return true;
        }
        return false;
    }

    public boolean setDeviceLoadInfo(JSONArray param, CallbackContext callbackContext) throws JSONException {
        return true;
    }

    /**
     * Reads act, did, pids and protocols from the first argument; pids and protocols are copied
     * into string lists that stay empty when their arrays are absent.
     */
    public boolean setDeviceLinkageParam(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            String act = paramJsonObject.optString("act");
            String did = paramJsonObject.optString("did");
            JSONArray pidsJsonArray = paramJsonObject.optJSONArray("pids");
            JSONArray protocols = paramJsonObject.optJSONArray("protocols");

            ArrayList<String> pidList = new ArrayList<>();
            if (pidsJsonArray != null) {
                for (int i = 0; i < pidsJsonArray.length(); i++) {
                    pidList.add(pidsJsonArray.getString(i));
                }
            }

            ArrayList<String> protocolList = new ArrayList<>();
            if (protocols != null) {
                for (int i = 0; i < protocols.length(); i++) {
                    protocolList.add(protocols.getString(i));
                }
            }

            // Only act "action" opens the linkage page, with the host answering the callback. An
            // absent act reads as an empty string, matches no branch and returns false.
            if (act.equals("action")) {
                // 跳到动作设备的设置界面
                mBaseActivity.openLinkagePage(callbackContext, did, pidList, protocolList);
                return true;
            } else if (act.equals("trigger")) {
                // 添加触发设备
                return false;
            }
        }
        return false;
    }

    /**
     * Opens the category list for adding parts to a gateway. An empty did, or a gateway missing
     * from the device cache, returns false and opens nothing.
     */
    public boolean openGatewaySubProductCategoryListPage(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJosn = param.getString(0);
            JSONObject paramJosnObject = new JSONObject(paramJosn);
            final String did = paramJosnObject.optString("did");
            if (TextUtils.isEmpty(did)) {
                return false;
            }
            BLDeviceInfo gatewayDevice = mApplaction.mBLDeviceManager.queryDeivceFromCache(did);
            if (gatewayDevice == null) {
                return false;
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", gatewayDevice);
            intent.putExtra("INTENT_TITLE", mBaseActivity.getString(R.string.add_parts));
            // INTENT_CLASS carries the host activity's class name on to the category list page.
            intent.putExtra("INTENT_CLASS", mBaseActivity.getClass().getName());
            intent.setClass(mBaseActivity, GatewaySubProductCategoryListActivity.class);
            mBaseActivity.startActivity(intent);
            return true;
        }
        return false;

    }

    /**
     * Replies with notificationEnable always true, the status bar height held in BLSettings, the
     * current SSID and the current time zone.
     */
    public boolean getSystemSettings(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notificationEnable", true);
            jsonObject.put("statusBarHeight", BLSettings.STATUS_HEIGHT);
            jsonObject.put("wifiSSID", BLCommonUtils.getWIFISSID(mBaseActivity));
            jsonObject.put("timeZone", BLDateUtils.getCurrentTimeZone());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Copies the top-level keys of the first argument into a map for BLAppDataUploadUtils. Nested
     * values stay as org.json JSONObject or JSONArray instances instead of being converted.
     */
    public boolean h5DataUpload(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            JSONObject jsonObject = new JSONObject(param.optString(0));
            Iterator<String> iterator = jsonObject.keys();
            Map<String, Object> map = new HashMap<>();
            while (iterator.hasNext()) {
                String next = iterator.next();
                Object val = jsonObject.opt(next);
                map.put(next, val);
            }
            BLAppDataUploadUtils.h5DataUpload(map);
        }
        return true;
    }

    /**
     * Vibrates for 50 ms only when the app's vibrate setting is on; success is sent either way.
     */
    private boolean phoneVibrate(CallbackContext callbackContext) {
        if (AppContents.getSettingInfo().rmIsVibrate()) {
            // "vibrator" is the string value of Context.VIBRATOR_SERVICE.
            Vibrator vibrator = (Vibrator) cordova.getActivity().getSystemService("vibrator");
            vibrator.vibrate(50);
        }
        callbackContext.success();
        return true;
    }

    /**
     * Fetches product info for the pid and starts the configuration flow, passing along the
     * gateway did so that the flow can offer that gateway. Both values stay null when no argument
     * is given.
     */
    private boolean openProductAdPage(JSONArray param, CallbackContext callbackContext) throws JSONException {
        String gatewayId = null;
        String pid = null;
        if (param != null && param.length() > 0) {
            String paramJosn = param.optString(0);
            JSONObject jsonObject = new JSONObject(paramJosn);
            gatewayId = jsonObject.optString("gatewayDid");
            pid = jsonObject.optString("pid");
        }
        // Order matters: AddProductTask reads the pid from params[0] and the gateway id from
        // params[1].
        new AddProductTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, pid, gatewayId);
        return true;
    }

    /**
     * Opens the contact-support screen and answers success at once.
     */
    private boolean openSupportPage(CallbackContext callbackContext) {
        Intent intent = new Intent();
        intent.setClass(mBaseActivity, ContactServiceActivity.class);
        mBaseActivity.startActivity(intent);
        callbackContext.success();
        return true;
    }

    /**
     * Builds an SDK device from the first argument, adds it to the SDK controller and answers
     * status 0; an empty argument array returns false.
     */
    private boolean addDeviceToNetworkInit(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            BLDNADevice blDNADevice;
            String paramJosn = param.getString(0);
            blDNADevice = parseDeviceInfo(paramJosn);
            BLLet.Controller.addDevice(blDNADevice);

            JSONObject object = new JSONObject();
            object.put("status", 0);
            callbackContext.success(object.toString());
            return true;

        }
        return false;
    }

    /**
     * Takes the first argument as a directory path and hands it to UpLoadH5ResourceFileTask on
     * FULL_TASK_EXECUTOR, which answers the callback; an empty argument array returns false.
     */
    public boolean resourceUpload(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String compressDirectoryPath = param.getString(0);
            UpLoadH5ResourceFileTask h5ResourceFileTask = new UpLoadH5ResourceFileTask(mBaseActivity, callbackContext, compressDirectoryPath);
            h5ResourceFileTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            return true;
        }
        return false;
    }

    /**
     * Builds a BLDNADevice from the JSON fields pDid, did, pid, name, id and key; absent strings
     * become empty and an absent id becomes 0.
     */
    private BLDNADevice parseDeviceInfo(String paramJosn) throws JSONException {
        JSONObject paramJosnObject = new JSONObject(paramJosn);
        BLDNADevice blDNADevice = new BLDNADevice();
        blDNADevice.setpDid(paramJosnObject.optString("pDid"));
        blDNADevice.setDid(paramJosnObject.optString("did"));
        blDNADevice.setPid(paramJosnObject.optString("pid"));
        blDNADevice.setName(paramJosnObject.optString("name"));
        blDNADevice.setId(paramJosnObject.optInt("id"));
        blDNADevice.setKey(paramJosnObject.optString("key"));
        // A did of at least 32 characters carries the MAC: the twelve characters at indexes 20
        // through 31 are passed to formatMac. A shorter did leaves the MAC unset.
        if (blDNADevice.getDid().length() >= 32) {
            blDNADevice.setMac(BLCommonUtils.formatMac(blDNADevice.getDid().substring(20, 32)));
        }
        // For a pid of at least 30 characters the six characters at indexes 24 through 29 are read
        // by hexto10 and stored as the device type. A shorter pid leaves the type unset.
        if (blDNADevice.getPid().length() >= 30) {
            blDNADevice.setType((int) BLCommonUtils.hexto10(blDNADevice.getPid().substring(24, 30)));
        }
        return blDNADevice;
    }

    /**
     * Delivers one notification string to the callback the page registered and then forgets it, so
     * each registration receives at most one message; with no callback registered the message is
     * dropped.
     */
    public void pushJSNotification(String notificationStr) {
        if (mNotificationCallbackContext != null) {
            // The field is copied to a local and cleared before success is called, so it is
            // already empty while delivery is under way.
            CallbackContext notificationContext = mNotificationCallbackContext;
            mNotificationCallbackContext = null;
            notificationContext.success(notificationStr);
        }
    }

    /**
     * Passes the first argument as the request description to TaskJsBridgeHttpRequest, which
     * answers the callback. execute() uses AsyncTask's serial executor, so these requests queue
     * behind other tasks started the same way.
     */
    private boolean httpRequerst(JSONArray param, CallbackContext callbackContext) throws JSONException {
        String paramString = param.getString(0);

        TaskJsBridgeHttpRequest httpRequestTask = new TaskJsBridgeHttpRequest(callbackContext);
        httpRequestTask.execute(paramString);
        return true;
    }

    /**
     * Queries the status of the host page's own device rather than one named by the page; the
     * argument string is handed to the task unchanged. The host must be a DeviceH5Activity.
     */
    private boolean queryDevStatus(JSONArray param, CallbackContext callbackContext) throws JSONException {

        String paramString = param.getString(0);

        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
        QueryDeviceStatusTask queryDeviceStatusTask = new QueryDeviceStatusTask(deviceH5Activity, deviceH5Activity.mBlDeviceInfo, callbackContext);
        queryDeviceStatusTask.execute(paramString);
        return true;
    }

    /**
     * Runs TaskJsBridgeCloudService on a newly created cached thread pool for each call, instead
     * of the shared FULL_TASK_EXECUTOR used by other handlers.
     */
    private boolean cloudService(JSONArray param, CallbackContext callbackContext) throws JSONException {
        String param_josn = param.getString(0);
        TaskJsBridgeCloudService taskJsBridgeCloudService = new TaskJsBridgeCloudService(param_josn, callbackContext);
        taskJsBridgeCloudService.executeOnExecutor(Executors.newCachedThreadPool());
        return true;
    }

    /**
     * Answers fixed values, Celsius and vibration enabled, which are not read from the stored
     * settings.
     */
    private boolean getAppSetting(CallbackContext callbackContext) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tempUnit", "C");
            jsonObject.put("vibrateEnable", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(jsonObject.toString());
        return true;
    }

    /**
     * Reads or writes a named data item through H5PrivateDataProvider. Action r replies with the
     * data and status 0, or status -1 when the read is empty; action w replies with status 0 and
     * echoes the data when the write succeeds. A failed write or any other action replies with the
     * empty object {}.
     */
    private boolean h5PrivateData(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            String action = paramJsonObject.optString("action");
            String fileName = paramJsonObject.optString("fileName");
            String fileData = paramJsonObject.optString("fileData");
            JSONObject jsonObject = new JSONObject();
            if (action.equals("r")) {
                if (TextUtils.isEmpty(H5PrivateDataProvider.getInstance().readData(fileName))) {
                    jsonObject.put("status", -1);
                } else {
                    jsonObject.put("status", 0);
                }
                // The item is read a second time for the reply, so the status and the data come
                // from two separate reads.
                jsonObject.put("fileData", H5PrivateDataProvider.getInstance().readData(fileName));
            } else if (action.equals("w")) {
                if (H5PrivateDataProvider.getInstance().writeData(fileName, fileData)) {
                    jsonObject.put("status", 0);
                    jsonObject.put("fileData", fileData);
                }
            }

            callbackContext.success(jsonObject.toString());
        }
        return true;
    }

    /**
     * Returning true grants bridge access to pages from any URL.
     */
    @Override
    public Boolean shouldAllowBridgeAccess(String url) {
        return true;
    }

    /**
     * Deletes the preset cache before finishing, so a later control page does not read data left
     * for this one.
     */
    private boolean closeWebViewActivity() {
        clearH5CacheFileData();
        mBaseActivity.finish();
        return true;
    }

    /**
     * The path must match the one built in writeH5CacheFileData and readH5CacheFileData; all three
     * join CACHE_PATH with the same file name.
     */
    private void clearH5CacheFileData() {
        String cacheFilePath = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
        File file = new File(cacheFilePath);
        boolean exists = new File(cacheFilePath).exists();
        if (exists) {
            file.delete();
        }

    }

    // caches the preset data handed to the next control page
    private void writeH5CacheFileData(String data) {
        // Empty data leaves any earlier cache file in place, so getPresetData can still return
        // that older value until closeWebView deletes it.
        if (!TextUtils.isEmpty(data)) {
            String cacheFilePath = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
            BLFileUtils.saveStringToFile(data, cacheFilePath);
        }
    }

    /**
     * Returns whatever readTextFileContent yields for the cache file; readPresetData omits the
     * data key when this is null.
     */
    private String readH5CacheFileData() {
        String cacheFilePath = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
        return BLFileUtils.readTextFileContent(cacheFilePath);
    }

    /**
     * Reloads the host's module record first so that the reply holds its latest extend string. The
     * host must be a DeviceH5Activity with a module record present after the reload.
     */
    public boolean getDeviceLoadInfo(JSONArray param, CallbackContext callbackContext) throws JSONException {

        DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
        deviceH5Activity.querDeviceModule();
        callbackContext.success(deviceH5Activity.mModuleInfo.getExtend());
        return true;
    }

    /**
     * Opens the virtual-group settings page for the group object in the first argument, parsed by
     * fastjson into BLDevParamsGroupInfo. A missing group gets an error with code 2000 and returns
     * true; an empty argument array gets the same error but returns false.
     */
    private boolean openDeviceVirtualGroupsSetPage(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            DeviceH5Activity deviceH5Activity = (DeviceH5Activity) this.cordova.getActivity();
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            JSONObject groupObject = paramJsonObject.optJSONObject("group");
            if (groupObject == null) {
                BLJsBaseResult jsBaseResult = new BLJsBaseResult();
                jsBaseResult.setCode(2000);
                callbackContext.error(JSON.toJSONString(jsBaseResult));
                return true;
            }
            BLDevParamsGroupInfo groupInfo = JSON.parseObject(groupObject.toString(), BLDevParamsGroupInfo.class);
            deviceH5Activity.toVDeviceGroupSetActivity(groupInfo);
            callbackContext.success();
            return true;
        } else {
            BLJsBaseResult jsBaseResult = new BLJsBaseResult();
            jsBaseResult.setCode(2000);
            callbackContext.error(JSON.toJSONString(jsBaseResult));
            return false;
        }
    }

    /**
     * Builds an air-conditioner infrared code for a requested state using a downloaded script. A
     * path ending in .script goes through the SDK's queryRMACIRCodeData with the keys pwr, temp,
     * mode, wind and the extra feature flags; any other path, including an empty one, goes through
     * BLIRCode with the ac_-prefixed keys, a key code and the current time. Absent fields count as
     * 0 through optInt, and a null result sends no reply.
     */
    private boolean cloudAcIrCode(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            final String luaPath = paramJsonObject.optString("path");
            if (!TextUtils.isEmpty(luaPath) && luaPath.endsWith(".script")) {
                BLQueryIRCodeParams irCodeParams = new BLQueryIRCodeParams();
                irCodeParams.setState(paramJsonObject.optInt("pwr"));
                irCodeParams.setTemperature(paramJsonObject.optInt("temp"));
                irCodeParams.setMode(paramJsonObject.optInt("mode"));
                irCodeParams.setSpeed(paramJsonObject.optInt("wind"));
                irCodeParams.setDirect(paramJsonObject.optInt("upDownDirect"));

                irCodeParams.setLeft_right_direct(paramJsonObject.optInt("leftRightDirect"));
                irCodeParams.setAnion(paramJsonObject.optInt("anion"));
                irCodeParams.setSleep(paramJsonObject.optInt("sleep"));
                irCodeParams.setQuick_cool(paramJsonObject.optInt("quickCool"));
                irCodeParams.setQuick_heat(paramJsonObject.optInt("quickHeat"));

                irCodeParams.setAssist_heat(paramJsonObject.optInt("assistHeat"));
                irCodeParams.setMute(paramJsonObject.optInt("mute"));
                irCodeParams.setChild_lock(paramJsonObject.optInt("childLock"));
                irCodeParams.setEco(paramJsonObject.optInt("eco"));
                irCodeParams.setScreen(paramJsonObject.optInt("screen"));

                // The SDK result is serialized with fastjson as it comes back, so the page sees
                // its field names.
                BLIRCodeDataResult irCodeDataResult = BLLet.Controller.queryRMACIRCodeData(luaPath, irCodeParams);

                if (null != irCodeDataResult) {
                    callbackContext.success(JSON.toJSONString(irCodeDataResult));
                }
            } else {
                final int key = paramJsonObject.optInt("key");
                final BLIrdaConState irdaConState = new BLIrdaConState();
                irdaConState.status = paramJsonObject.optInt("ac_pwr");
                irdaConState.temperature = paramJsonObject.optInt("ac_temp");
                irdaConState.mode = paramJsonObject.optInt("ac_mode");
                irdaConState.wind_speed = paramJsonObject.optInt("ac_wind_speed");
                irdaConState.wind_direct = paramJsonObject.optInt("ac_wdirect");
                // Hour and minute come from the phone clock at the time of the call, not from the
                // page.
                irdaConState.hour = BLDateUtils.getCurrrentHour();
                irdaConState.minute = BLDateUtils.getCurrrentMin();

                // The key code selects which button press the code is generated for, together with
                // the state set above.
                final BLIrdaConDataResult irdaConDataResult = BLIRCode.queryACIRCodeData(luaPath, key, irdaConState);
                if (null != irdaConDataResult) {
                    callbackContext.success(JSON.toJSONString(irdaConDataResult));
                }
            }
        }
        return true;
    }

    /**
     * Downloads the script for an AC infrared code set by irCodeId and type, then replies with the
     * local path, temperature range and the values each function supports, read from the
     * downloaded profile.
     */
    private boolean downloadCloudAcIrCode(JSONArray param, final CallbackContext callbackContext) throws JSONException {

        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            String irCodeId = paramJsonObject.optString("irCodeId");
            String type = paramJsonObject.optString("type");
            new BLIRCodeHelper().downloadAcCodeTypeLua(type, irCodeId, new BLIRCodeHelper.DownLoadIrCodeListener() {
                @Override
                public void onError(String errorMsg) {
                    // Download errors arrive through success as the bare message text, not as a
                    // JSON object with a status, so the page has to tell the two kinds of reply
                    // apart by their content.
                    callbackContext.success(errorMsg);
                }

                @Override
                public void complete(String path, AcIrCodeProfile profile) {
                    JSONObject object = new JSONObject();
                    // When either the path or the profile is null the reply is the empty object {}
                    // with no status.
                    if (path != null && profile != null) {
                        try {
                            object.put("status", 0);
                            object.put("path", path);
                            // The temperature bounds are copied as the profile reports them.
                            object.put("maxTemp", profile.getTemp_max());
                            object.put("minTemp", profile.getTemp_min());

                            JSONArray pwrArray = new JSONArray();
                            // Each supported-values list is copied element by element into a JSON
                            // array, and an absent list becomes an empty array.
                            if (profile.getStatus() != null) {
                                for (int i = 0; i < profile.getStatus().size(); i++) {
                                    pwrArray.put(profile.getStatus().get(i));
                                }
                            }
                            object.put("pwrs", pwrArray);

                            JSONArray modeArray = new JSONArray();
                            if (profile.getMode() != null) {
                                for (int i = 0; i < profile.getMode().size(); i++) {
                                    modeArray.put(profile.getMode().get(i));
                                }
                            }
                            object.put("modes", modeArray);

                            JSONArray windArray = new JSONArray();
                            if (profile.getSpeed() != null) {
                                for (int i = 0; i < profile.getSpeed().size(); i++) {
                                    windArray.put(profile.getSpeed().get(i));
                                }
                            }
                            object.put("winds", windArray);

                            JSONArray upDownArray = new JSONArray();
                            if (profile.getUp_down_direct() != null) {
                                for (int i = 0; i < profile.getUp_down_direct().size(); i++) {
                                    upDownArray.put(profile.getUp_down_direct().get(i));
                                }
                            }
                            // Up-down and direct values go into one upDownDirect array, up-down
                            // values first: [0,1] and [2] give [0,1,2].
                            if (profile.getDirect() != null) {
                                for (int i = 0; i < profile.getDirect().size(); i++) {
                                    upDownArray.put(profile.getDirect().get(i));
                                }
                            }
                            object.put("upDownDirect", upDownArray);

                            JSONArray leftRightArray = new JSONArray();
                            if (profile.getLeft_right_direct() != null) {
                                for (int i = 0; i < profile.getLeft_right_direct().size(); i++) {
                                    leftRightArray.put(profile.getLeft_right_direct().get(i));
                                }
                            }
                            object.put("leftRightDirect", leftRightArray);

                            JSONArray anionArray = new JSONArray();
                            if (profile.getAnion() != null) {
                                for (int i = 0; i < profile.getAnion().size(); i++) {
                                    anionArray.put(profile.getAnion().get(i));
                                }
                            }
                            object.put("anion", anionArray);

                            JSONArray sleepArray = new JSONArray();
                            if (profile.getSleep() != null) {
                                for (int i = 0; i < profile.getSleep().size(); i++) {
                                    sleepArray.put(profile.getSleep().get(i));
                                }
                            }
                            object.put("sleep", sleepArray);

                            JSONArray quickCoolArray = new JSONArray();
                            if (profile.getQuick_cool() != null) {
                                for (int i = 0; i < profile.getQuick_cool().size(); i++) {
                                    quickCoolArray.put(profile.getQuick_cool().get(i));
                                }
                            }
                            object.put("quickCool", quickCoolArray);

                            JSONArray quickHeatArray = new JSONArray();
                            if (profile.getQuick_heat() != null) {
                                for (int i = 0; i < profile.getQuick_heat().size(); i++) {
                                    quickHeatArray.put(profile.getQuick_heat().get(i));
                                }
                            }
                            object.put("quickHeat", quickHeatArray);

                            JSONArray assistHeatArray = new JSONArray();
                            if (profile.getAssist_heat() != null) {
                                for (int i = 0; i < profile.getAssist_heat().size(); i++) {
                                    assistHeatArray.put(profile.getAssist_heat().get(i));
                                }
                            }
                            object.put("assistHeat", assistHeatArray);

                            JSONArray muteArray = new JSONArray();
                            if (profile.getMute() != null) {
                                for (int i = 0; i < profile.getMute().size(); i++) {
                                    muteArray.put(profile.getMute().get(i));
                                }
                            }
                            object.put("mute", muteArray);

                            JSONArray childLockArray = new JSONArray();
                            if (profile.getChild_lock() != null) {
                                for (int i = 0; i < profile.getChild_lock().size(); i++) {
                                    childLockArray.put(profile.getChild_lock().get(i));
                                }
                            }
                            object.put("childLock", childLockArray);

                            JSONArray ecoArray = new JSONArray();
                            if (profile.getEco() != null) {
                                for (int i = 0; i < profile.getEco().size(); i++) {
                                    ecoArray.put(profile.getEco().get(i));
                                }
                            }
                            object.put("eco", ecoArray);

                            JSONArray screenArray = new JSONArray();
                            if (profile.getScreen() != null) {
                                for (int i = 0; i < profile.getScreen().size(); i++) {
                                    screenArray.put(profile.getScreen().get(i));
                                }
                            }
                            object.put("screen", screenArray);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The full reply is logged before it is sent.
                    BLLog.print("BLNativeBridge", "xxxxx: " + object.toString());
                    callbackContext.success(object.toString());
                }
            });
        }
        return true;
    }


    /**
     * Generates an RF learning code with BLRFSwitch from a frequency and a repeat count, which
     * default to 315 and 2 when absent. A fractional frequency is truncated by the int cast:
     * 433.92 becomes 433.
     */
    private boolean randomIrCode(JSONArray param, CallbackContext callbackContext) throws JSONException {
        if (param.length() > 0) {
            String paramJsonString = param.getString(0);
            JSONObject paramJsonObject = new JSONObject(paramJsonString);
            int frequency = (int) paramJsonObject.optDouble("frequency", 315);
            int count = paramJsonObject.optInt("repeat", 2);
            BLRFSwitch rfSwitch = new BLRFSwitch();
            BLRFCustomSwitchLearningCode rfSwitchLearningCode = rfSwitch.getBLRFCustomSwtichLearningCode(count, frequency);

            JSONObject jsonObject = new JSONObject();
            // A null code and a code without a frame both give status -1000; otherwise the frame
            // bytes go out as a hex string with status 0.
            if (rfSwitchLearningCode != null && rfSwitchLearningCode.RFFrame != null) {
                jsonObject.put("status", 0);
                jsonObject.put("irCode", BLCommonUtils.bytesToHexString(rfSwitchLearningCode.RFFrame));
            } else {
                jsonObject.put("status", -1000);
            }
            callbackContext.success(jsonObject.toString());
            return true;
        }
        // An empty argument array sends no reply and still returns true.
        return true;
    }


    /**
     * Shows a loading dialog, fetches product info for the pid off the UI thread, then starts the
     * configuration flow with the optional gateway. The task reads the outer mBaseActivity and
     * mApplaction fields at each step.
     */
    private class AddProductTask extends AsyncTask<String, Void, ProductInfoResult> {
        private BLProgressDialog progressDialog;
        /**
         * Gateway did saved in doInBackground so that the listener created later in onPostExecute
         * can look it up.
         */
        private String finalGatewayId = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mBaseActivity, R.string.str_common_loading);
            progressDialog.show();

        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            // AsyncTask makes fields set in doInBackground visible in onPostExecute, so storing
            // the gateway id here is enough for the listener.
            finalGatewayId = params[1];
            return BLProductManager.getInstance().queryProducInfo(mBaseActivity, params[0]);

        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // When the host is finishing, the task stops without dismissing the dialog or opening
            // anything.
            if (mBaseActivity.isFinishing()) {
                return;
            }

            // On failure the dialog is dismissed here; on success it is handed to ConfigHelper
            // through getProgressDialog, and this task no longer dismisses it.
            if (result == null || result.getStatus() != 0) {
                progressDialog.dismiss();
            } else {
                if (result.getStatus() == 0) {
                    ConfigHelper.getInstance(mBaseActivity).toConfigActivity(result.getProductinfo(), null, new ConfigProductListener() {
                        @Override
                        public BLProgressDialog getProgressDialog() {
                            return progressDialog;
                        }

                        @Override
                        public List<BLDeviceInfo> getGetwayDevice() {
                            List<BLDeviceInfo> list = new ArrayList<>();
                            if (!TextUtils.isEmpty(finalGatewayId)) {
                                BLDeviceInfo deviceInfo = mApplaction.mBLDeviceManager.queryDeivceFromCache(finalGatewayId);
                                if (deviceInfo != null) {
                                    list.add(deviceInfo);
                                }
                            }
                            return list;
                        }
                    });
                }
            }
        }
    }
}
