/*
 * Bootstraps the Android process: onCreate stores the singleton, sets up shared utilities, a
 * cached thread pool, screen metrics, storage folders, push registration and crash logging. The
 * heavier SDK setup is in the public initThridSDK and initEControlSDK, which this class never
 * calls itself, so callers must invoke them later. In initEControlSDK, BLLet.init runs first, and
 * the family, account, IR code and picker modules then take their ids from it. The device manager
 * and the activity list are shared state: the scan listener reads the manager, and finish tears
 * down the controller, the activities, the manager and the cache directory.
 */
package cn.com.broadlink.econtrol.plus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDex;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLCrashUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppLocationImpl;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLNeutralApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridAccoutOauthTools;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceFactory;
import cn.com.broadlink.econtrol.plus.okhttp.IRxHttpInterceptorListener;
import cn.com.broadlink.econtrol.plus.plugin.unify.IRAcCodeFileManager;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.family.params.BLPrivateData;
import cn.com.broadlink.ircode.BLIRCode;
import cn.com.broadlink.networkapi.NetworkCallback;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.interfaces.controller.BLDeviceScanListener;
import cn.com.broadlink.sdkplugin.BLPicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.amap.api.location.AMapLocationClientOption;
import com.norvidor.lock.bluetoothlocklibrary.LockController;
import com.facebook.FacebookSdk;
import com.altanex.bluetooth.BuletoothTool;
import com.altanex.bluetooth.LOG_LEVEL;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.videogo.openapi.EZOpenSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class EControlApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before onCreate has run.
     */
    private static EControlApplication     mApplication;

    /**
     * Nothing in this class adds to this list. finishAllActivity finishes each entry, and finish
     * empties the list afterwards.
     */
    public List<Activity>                  mActivityList         = new ArrayList<>();

    public BLDeviceManager                 mBLDeviceManager;

    public BLFamilyManager                 mBLFamilyManager;

    public BLSDKUtils                      mBLSDKUtils;

    public CloudPushService                mAliPushService;

    public IWXAPI                          mIwxApi;

    /**
     * 否交付给第三方
     */
    public static boolean                  mIsDeliver            = true;

    /**
     * Created in init on every onCreate and stays null until then.
     */
    public static ExecutorService          FULL_TASK_EXECUTOR;

    @Override
    @RequiresApi(api = 18)
    public void onCreate() {
        super.onCreate();
        // Set before init so that code run during init can already reach the instance through
        // getInstance.
        mApplication = this;
        BLAppUtils.init(this);
        init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    public static EControlApplication getInstance() {
        return mApplication;
    }

    private void init() {
        // A cached pool creates threads on demand and reuses idle ones, so the number of threads
        // is unbounded.
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
        mBLSDKUtils = BLSDKUtils.getInstance(this);
        AppContents.init(this);
        // initAppInfo calls BLStorageUtils.init before initCarshHandler reads
        // BLStorageUtils.CRASH_LOG_PATH.
        initAppInfo();
        initAliPush(this);
        initCarshHandler();
    }

    public void initThridSDK() {

        /* facebook sdk初始化 */
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Loads the SQLCipher native libraries, which must happen before any encrypted database is
        // opened.
        SQLiteDatabase.loadLibs(this);
        // Turns off P2P in the camera SDK before initLib runs.
        EZOpenSDK.enableP2P(false);
        EZOpenSDK.initLib(this, "EZVIZ_APP_KEY_PLACEHOLDER");
        BLLog.d("EZSDK", "version:" + EZOpenSDK.getVersion());

        registerToWX();

        //若想看到Log，必须加下面一行设置LOG等级。
        BuletoothTool.getInstance().setLogLevel(LOG_LEVEL.DEBUG);
        // The log level is set on the Bluetooth tool before the lock controller is initialised,
        // and the connect timeout is 10000 ms.
        LockController.getInstance().init(getApplicationContext());
        LockController.getInstance().setTimeOut(10000);// 设置连接超时时间
    }

    /**
     * 将应用的appId注册到微信
     */
    private void registerToWX() {
        // The third argument turns on the WeChat API's signature check, and registerApp is then
        // called with the same app id.
        mIwxApi = WXAPIFactory.createWXAPI(this, ThridAccoutOauthTools.WECAHT_APPID, true);
        mIwxApi.registerApp(ThridAccoutOauthTools.WECAHT_APPID);
    }

    /**
     * 初始化互联互通sdk
     */
    public void initEControlSDK() {
        /* 初始化SDK */
        BLConfigParam param = new BLConfigParam();
        // Timeouts are in milliseconds: 3000 for local control and 5000 for remote control.
        param.put("CONTROLLER_LOCAL_TIMEOUT", "3000");
        param.put("CONTROLLER_REMOTE_TIMEOUT", "5000");
        param.put("CONTROLLER_SCRIPT_DOWNLOAD_VERSION", "1");
        param.put("CONTROLLER_LOG_LEVEL", "0");
        param.put("APP_SERVICE_ENABLE", "1");
        param.put("CONTROLLER_AUTH_PACKAGE_NAME", AppServiceManager.getInstance().getPkgName());
        param.put("APP_SERVICE_HOST", String.format("https://%s", AppServiceManager.getInstance().getHost()));
        // The tcp, http and companyid values are packed into one JSON string. If building it
        // throws, the connection-host parameter is left out and init goes on without it.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tcp", AppServiceManager.getInstance().getTcpHost());
            jsonObject.put("http", AppServiceManager.getInstance().getHttpHost());
            jsonObject.put("companyid", AppServiceManager.getInstance().getLid());
            param.put("DEVICE_CONNECTION_SERVER_HOST", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // BLLet.init runs first because every later module reads its license id or company id from
        // BLLet.
        BLLet.init(this, AppServiceManager.getInstance().getLicense(), AppServiceManager.getInstance().getLid(), param);
        BLPicker.init(this, AppServiceManager.getInstance().getLicense(), BLLet.getLicenseId());
        BLFamily.init(BLLet.getCompanyid(), BLLet.getLicenseId());
        BLAccount.init(BLLet.getCompanyid(), BLLet.getLicenseId());
        BLIRCode.init(BLLet.getCompanyid(), param);

        // The controller, IR code, family and picker modules each add a login listener, so an
        // account login reaches all four.
        BLIRCode.startRMSubDeviceWork();
        BLAccount.addLoginListener(BLLet.Controller.getLoginListener());
        BLAccount.addLoginListener(BLIRCode.getLoginListener());
        BLAccount.addLoginListener(BLFamily.getLoginListener());
        BLAccount.addLoginListener(BLPicker.getLoginListener());

        BLPicker.startPick();

        // The HTTP service factory and the URL builders are set up with the same host and license
        // id as the SDK.
        initAppServiceFactory(AppServiceManager.getInstance().getHost());
        BLApiUrls.init(AppServiceManager.getInstance().getHost());
        S1ApiUrls.init(BLLet.getLicenseId());
        BLNeutralApiUrls.init(BLLet.getLicenseId());

        BLLog.i("BroadLink SDK Version", "Version:" + BLLet.getSDKVersion());
        // The managers are created only after the SDK is initialised, because the scan listener
        // below forwards devices to mBLDeviceManager.
        mBLDeviceManager = BLDeviceManager.getInstance(this);
        mBLFamilyManager = BLFamilyManager.getInstance(this);
        BLLet.Controller.startProbe(3000);
        BLLet.Controller.setOnDeviceScanListener(new BLDeviceScanListener() {
            @Override
            public void onDeviceUpdate(BLDNADevice bLDNADevice, boolean b) {
                // clearDataCache can set the manager to null, so scan updates that arrive after
                // finish are dropped.
                if (mBLDeviceManager != null) {
                    mBLDeviceManager.scanNewDevice(bLDNADevice, b);
                }
            }
        });

        // Connects the SDK's private-data requests to family private data. Both callbacks return
        // the family result serialised as JSON.
        BLLet.Controller.setOnNetworkCallback(new NetworkCallback() {

            @Override
            public String readPrivateData(int id, String s) {
                BLLog.i("BLLetOnNetworkCallback", "readPrivateData key:" + s);
                String resultJson = JSON.toJSONString(BLFamily.queryFamilyPrivateData(s));
                BLLog.i("BLLetOnNetworkCallback", "readPrivateData result:" + resultJson);
                return resultJson;
            }

            @Override
            public String writePrivateData(int id, String s, String s1) {
                BLLog.i("BLLetOnNetworkCallback", "writePrivateData key:" + s + "data:" + s1);
                // A single write is wrapped in a one-element list: the key becomes the mkeyid and
                // the data becomes the content.
                List<BLPrivateData> blPrivateDatas = new ArrayList<>();
                BLPrivateData blPrivateData = new BLPrivateData();
                blPrivateData.setMkeyid(s);
                blPrivateData.setContent(s1);
                blPrivateDatas.add(blPrivateData);
                String resultJson = JSON.toJSONString(BLFamily.updateFamilyPrivateData(blPrivateDatas));
                BLLog.i("BLLetOnNetworkCallback", "writePrivateData result:" + resultJson);
                return resultJson;
            }
        });

        initCarshHandler();
    }

    /**
     * 错误日志处理
     */
    private void initCarshHandler() {
        BLCrashUtils.init(BLStorageUtils.CRASH_LOG_PATH);
    }

    private void initAppInfo() {
        // 屏幕高宽
        queryPhoneWindowInfo();

        // 添加复用资源
        appFolderCreate();
    }

    /**
     * 获取手机高度
     */
    private void queryPhoneWindowInfo() {
        // 屏幕高宽
        BLSettings.P_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        BLSettings.P_WIDTH = getResources().getDisplayMetrics().widthPixels;

        // Swaps the values so that P_HEIGHT is always the longer side whatever the orientation.
        // For example, a landscape 1920×1080 screen gives P_HEIGHT 1920 and P_WIDTH 1080.
        if (BLSettings.P_HEIGHT < BLSettings.P_WIDTH) {
            int temp = BLSettings.P_HEIGHT;
            BLSettings.P_HEIGHT = BLSettings.P_WIDTH;
            BLSettings.P_WIDTH = temp;
        }

        // 状态栏高度
        BLSettings.STATUS_HEIGHT = getStatusBarHeight();
        // 虚拟键高度
        BLSettings.NAVIGATION_HEIGHT = getNavigationBarHeight();
    }

    /**
     * 添加复用资源文件夹
     */
    public void appFolderCreate() {
        BLStorageUtils.init(this);
        IRAcCodeFileManager.init();
    }

    private int getNavigationBarHeight() {
        Resources resources = getResources();
        // Looks up the system navigation_bar_height dimen by name in the android package.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    private int getStatusBarHeight() {
        try {
            // Reads the status_bar_height id by reflection on the internal dimen class. Any
            // exception along the way returns 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * APP退出操作
     */
    public void finish() {
        // Stops the SDK controller and the picker first, then finishes the activities, empties the
        // list, destroys the device manager and deletes the cache directory.
        BLLet.Controller.finish();
        BLPicker.finish();
        finishAllActivity();
        mActivityList.clear();

        // 清除所有缓存数据
        clearDataCache();

        // 删除缓存文件
        BLFileUtils.deleteFile(new File(BLStorageUtils.CACHE_PATH));
    }

    /**
     * 清除所有缓存数据
     */
    public void clearDataCache() {
        // The null check makes repeated calls harmless. Nulling the field also makes the scan
        // listener ignore later devices.
        if (mBLDeviceManager != null) {
            mBLDeviceManager.destory();
            mBLDeviceManager = null;
        }
    }

    public void finishAllActivity() {
        // Activity.finish does not remove the entry, so the list is still full until finish clears
        // it.
        for (Activity activity : mActivityList) {
            activity.finish();
        }
    }

    public void initLocation() {
        AppLocationImpl locationImpl = new AppLocationImpl(this);
        locationImpl.initLocation(new AppLocationImpl.OnLocationChangeListener() {

            @Override
            public void onChange(AppLocationImpl.LocationInfo info) {

                // Overseas is true only when Google services are available and the country is
                // neither 中国 nor China (case-insensitive). Without Google services it is always
                // false.
                if (BLCommonUtils.checkGoogleAvailable(EControlApplication.this)) {
                    if (info.getCountry().equals("中国") || info.getCountry().equalsIgnoreCase("China")) {
                        AppContents.getSettingInfo().setIsOverseas(false);
                    } else {
                        AppContents.getSettingInfo().setIsOverseas(true);
                    }
                } else {
                    AppContents.getSettingInfo().setIsOverseas(false);
                }

                // After the overseas flag is set, the latitude, longitude, city and address are
                // sent as the login location.
                BLAppDataUploadUtils.Account
                        .onLoginLocation(info.getLatitude(), info.getLongitude(), info.getCity(), info.getAddress());
            }
        });
    }

    /**
     * 默认的定位参数
     */
    public AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption;
        // A new option object is built on each call: a single high-accuracy fix with a 30000 ms
        // timeout and a reverse-geocoded address.
        mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式，可选的模式有高精度、仅设备、仅网络。默认为高精度模式
        mOption.setGpsFirst(false);//可选，设置是否gps优先，只在高精度模式下有效。默认关闭
        mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间。默认为30秒。在仅设备模式下无效
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息。默认是true
        mOption.setOnceLocation(true);//可选，设置是否单次定位。默认是false
        mOption.setOnceLocationLatest(true);//可选，设置是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        // setLocationProtocol is static, so it affects every location client in the process, not
        // just this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选， 设置网络请求的协议。可选HTTP或者HTTPS。默认为HTTP
        mOption.setSensorEnable(false);//可选，设置是否使用传感器。默认是false
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描。默认为true，如果设置为false会同时停止主动刷新，停止以后完全依赖于系统刷新，定位位置可能存在误差
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位，默认为true
        return mOption;
    }

    private void initAliPush(Context context) {
        // The push service factory must be initialised before getCloudPushService returns the
        // service used for register.
        PushServiceFactory.init(context);
        mAliPushService = PushServiceFactory.getCloudPushService();
        mAliPushService.register(context, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                // The device id is read only after registration succeeds.
                BLLog.d("alipush", "init cloudchannel success" + " && deviceid = " + mAliPushService.getDeviceId());
            }

            @Override
            public void onFailed(String s, String s1) {
                BLLog.d("alipush", "init cloudchannel failed" + " -- errorcode:" + s + " -- errorMessage:" + s1);
            }
        });
        //小米离线通道的初始化
        MiPushRegister.register(context, "MIPUSH_APP_ID_PLACEHOLDER", "MIPUSH_APP_KEY_PLACEHOLDER");

        // The two vendor offline channels are registered after the cloud channel, and neither
        // waits for its callback.
        HuaWeiRegister.register(context);
    }

    private void initAppServiceFactory(String host) {
        // The interceptor listener ignores session-invalid events and returns null for both
        // multi-language text lookups.
        AppServiceFactory.init(BLLet.getLicenseId(), host, new IRxHttpInterceptorListener() {
            @Override
            public void onAccountSessionInvalid() {
            }

            @Override
            public String multiLanguageText(int res) {
                return null;
            }

            @Override
            public String multiLanguageText(String language) {
                return null;
            }
        });
    }
}
