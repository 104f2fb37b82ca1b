/*
 * Walks an Ezviz camera onto the phone's Wi-Fi network, then hands it to the add-device flow.
 * Submitting starts a probe of the camera's serial on a background thread. The probe result, the
 * SDK's Wi-Fi config callbacks and a 60-second overtime timer all post messages to one main-looper
 * handler, which picks a smart or AP config mode, schedules retries or settles the outcome. The
 * submit button's text also serves as the flow state (configuring, no device, success-enter), and
 * configDev branches on it. Once the camera is configured, AddEzvizDevTask registers it with its
 * serial and verify code, and a 200 result opens AddModuleCommActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAPConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.BLRomUtils;
import cn.com.broadlink.econtrol.plus.common.camera.AddEzvizDevTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;
import com.ezviz.sdk.configwifi.EZConfigWifiInfoEnum;
import com.ezviz.sdk.configwifi.EZWiFiConfigManager;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.util.LogUtil;
import com.videogo.wificonfig.APWifiConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Worker-thread code (the probe thread, the timers, the SDK callbacks) writes only
 * mEZProbeDeviceInfo and mRegisterSuccess. It otherwise hands work to defiveFindHandler or
 * runOnUiThread, so views, timers and the other flags are changed on the main thread.
 */
public class EzvizDevConfigActivity extends TitleActivity {

    private static final String TAG = "EzvizDevConfigActivity";

    /**
     * Created and registered in onResume, unregistered and nulled in onDestroy; null means no
     * receiver is registered.
     */
    private WifiBroadcastReceiver mWifiBroadcastReceiver;

    private EditText       mPasswordView;
    private Button         mSubmitButton;
    private Button         mAddButton;
    private LinearLayout   mSSIDLayout;
    private TextView       mSSIDView;
    private ImageView      mDevIconView;

    private ArrayList<BLDNADevice> mConfigSuccDevList = new ArrayList<BLDNADevice>();

    /**
     * Drives the configuring-dots animation; it is non-null only while running, which stops
     * startScanNewDeviceTimer from scheduling a second one.
     */
    private Timer                  mRefrehConfigTextTimer;

    /**
     * True from intoDeviceConfig until exitDeviceConfig. While it is set, configDev turns the
     * submit button into a stop button and the animation timer repaints the button text.
     */
    private boolean                mInConfigDevice;

    /**
     * Animation phase; refreshConfigText cycles it 0, 1, 2, 0 and picks the dot suffix from it.
     */
    private int                    mCount;

    /**
     * Copied from the SSID view at submit time; toConfigDevice reads it, including when it is
     * re-entered from onActivityResult.
     */
    private String                 mWifiSsid;

    private String                 mPassword;

    /**
     * Passed unchanged to AddEzvizDevTask; this activity does not read it otherwise.
     */
    private String                 mVirtualMac;

    /**
     * The camera serial being configured. Message 0 in the handler ends configuration only when
     * the reported serial equals this value.
     */
    private String                 mSerialNo;

    private String                 mSerialType;

    /**
     * May arrive empty. In that case showVerifyCodeEditDialog asks for it before addDev runs, and
     * a 120010/20010 result asks again and replaces it.
     */
    private String                 mSerialVerifyCode;

    /**
     * Maps each SSID key to the last password used with it; saveConfigWiFiInfp writes it and
     * initWiFiSSIDView reads it.
     */
    private SharedPreferences      mWiFiPreferences;

    private BLRoomInfo             mRoomInfo;

    /**
     * Expected to be non-null: showBg, configDev, startConfig and exitDeviceConfig dereference it
     * without a check, and only init guards it.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;

    /**
     * 60 000 ms from startConfig until the overtime task marks isOverTime and probes the camera
     * once more.
     */
    private static final long OVERTIME_CONNECT_WIFI_REGIST = 60 * 1000;

    /**
     * Set only by the overtime task. While it is true, the next probe result is taken as the final
     * verdict instead of leading to another config attempt or retry.
     */
    private boolean         isOverTime                     = false;
    private Timer           overTimeTimer;
    private EZOpenSDK       mEZOpenSDK                     = null;
    /**
     * Written on the probe thread before it posts its message, so startConfig, which runs after
     * MSG_QUERY_CAMERA_SUCCESS is handled, reads the fresh result.
     */
    private EZProbeDeviceInfoResult mEZProbeDeviceInfo     = null;
    /**
     * Set by either SDK callback when the camera reports platform registration; startConfig clears
     * it for each attempt.
     */
    private boolean mRegisterSuccess =false;
    /**
     * Handler codes: 1 and 2 carry probe outcomes, 0 carries a found serial in obj, and 3 (retry)
     * has no case of its own, so it falls to the default branch.
     */
    protected static final int MSG_QUERY_CAMERA_SUCCESS = 1;
    protected static final int MSG_QUERY_CAMERA_FAIL = 2;
    protected static final int MSG_RETRY_CONFIG = 3;

    /**
     * Request code for the permission settings screen; a RESULT_CANCELED return with this code
     * restarts configuration in onActivityResult.
     */
    private final int REQUEST_PERMISSION = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_config_layout);
        setBackWhiteVisible();

        mEZOpenSDK = EZOpenSDK.getInstance();

        // All extras are read once here; the serial, type and verify code keys are the ones the
        // videogo SDK defines.
        mVirtualMac = getIntent().getStringExtra("INTENT_ID");
        mSerialNo = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_ID");
        mSerialVerifyCode = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_CODE");
        mSerialType = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_TYPE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mWiFiPreferences = getSharedPreferences("SHARED_PRE_WIFI_FILE", Context.MODE_PRIVATE);


        // Views must be bound before setListener and init touch them; showBg runs last and needs
        // mProductinfo from the intent.
        findView();
        setListener();
        init();
        showBg();
    }

    private void findView() {
        mSSIDLayout = (LinearLayout) findViewById(R.id.ssid_view_wrapper);
        mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
        mSSIDView = (TextView) findViewById(R.id.ssid_view);
        mPasswordView = (EditText) findViewById(R.id.password_view);
        mSubmitButton = (Button) findViewById(R.id.btn_submit);
        mAddButton = (Button) findViewById(R.id.btn_add);
    }

    private void setListener() {

        // Only swaps the Wi-Fi icon: gray when the SSID is empty, yellow otherwise.
        mSSIDView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_gray, 0, 0, 0);
                } else {
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_yellow, 0, 0, 0);
                }
            }
        });

        // Same icon swap for the password field.
        mPasswordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password, 0, 0, 0);
                } else {
                    mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password_yellow, 0, 0, 0);
                }
            }
        });

        // Snapshots both fields into mWifiSsid and mPassword so that toConfigDevice uses the
        // values that were shown at the moment of the tap.
        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mWifiSsid = mSSIDView.getText().toString();
                mPassword = mPasswordView.getText().toString();
                configDev(mWifiSsid, mPassword);
            }
        });

        // Opens the system Wi-Fi settings. When the user comes back, onResume refreshes the SSID
        // and the stored password.
        mSSIDLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        // Same add step as the success-enter branch of configDev: ask for the verify code first if
        // none is known.
        mAddButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (TextUtils.isEmpty(mSerialVerifyCode)) {
                    showVerifyCodeEditDialog();
                } else {
                    addDev();
                }
            }
        });
    }

    /**
     * Branches on the button's current text. For example, after message 0 has set
     * str_devices_configuration_suscess_enter, a tap adds the device instead of starting another
     * config round.
     */
    private void configDev(String ssid, String password) {
        // After a timeout the button reads str_devices_no_device, and a tap opens the product's
        // failure help page in a web view with request code 5.
        if (mSubmitButton.getText().toString().equals(getString(R.string.str_devices_no_device))) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ACTION", DeviceAPConfigActivity.class.getName());
            intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getCfgfailedurl()));
            intent.putExtra("INTENT_TITLE", mProductinfo.getName());
            intent.setClass(EzvizDevConfigActivity.this, BaseCordovaActivity.class);
            startActivityForResult(intent, 5);
        } else if (mSubmitButton.getText().toString().equals(getString(R.string.str_devices_configuration_suscess_enter))) {
            if (TextUtils.isEmpty(mSerialVerifyCode)) {
                showVerifyCodeEditDialog();
            } else {
                addDev();
            }
        } else if (!TextUtils.isEmpty(ssid) && !mInConfigDevice) {

            if (BLCommonUtils.isWifiConnect(EzvizDevConfigActivity.this)) {
                toConfigDevice();
            } else {
                BLCommonUtils.toastShow(EzvizDevConfigActivity.this, R.string.str_common_not_wifi_network);
            }
        } else if (mInConfigDevice) {
            exitDeviceConfig();
            mSubmitButton.setText(R.string.str_start_devices_pairing);
        }
    }

    /**
     * intoDeviceConfig runs first, so the inputs are locked and mInConfigDevice is set before the
     * probe thread can post a result.
     */
    private void toConfigDevice() {
        intoDeviceConfig(mWifiSsid, mPassword);
        queryDeviceInfo();
    }

    /**
     * Empty input is ignored; non-empty input is trimmed, stored as mSerialVerifyCode and
     * immediately used by addDev.
     */
    private void showVerifyCodeEditDialog() {
        BLAlert.showEditDilog(EzvizDevConfigActivity.this, getString(R.string.verify_code_title), null, null, null, getString(R.string.str_common_sure),  getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {
            @Override
            public void onClink(String content) {
                if (!TextUtils.isEmpty(content)) {
                    mSerialVerifyCode = content.trim();
                    addDev();
                }
            }

            @Override
            public void onClinkCacel(String content) {

            }
        });
    }

    /**
     * Runs AddEzvizDevTask on the app's shared executor. The listener shows a progress dialog
     * around the task and maps its result code to the next screen or message.
     */
    private void addDev() {

        AddEzvizDevTask task = new AddEzvizDevTask(EzvizDevConfigActivity.this, new AddEzvizDevTask.TaskLisener() {

            BLProgressDialog progressDialog;
            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(EzvizDevConfigActivity.this, null);
                progressDialog.show();
            }

            @Override
            public void onPostExecute(BLDNADevice device, int resultCode) {
                // Dismissed before branching, so every result path, the dialogs included, starts
                // with the progress dialog gone.
                progressDialog.dismiss();
                // Each of these codes leads to the same unbind prompt, with no follow-up action.
                if (resultCode == 105001
                        || resultCode == 120022
                        || resultCode == 120024
                        || resultCode == 120013
                        || resultCode == 20022 || resultCode == 20024 || resultCode == 20013
                        ) {
                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(EzvizDevConfigActivity.this, null);

                } else if (resultCode == 20019) {
                    CameraAccessTokenHelper.getInstance().showCameraNeedUnbindFromFamily(EzvizDevConfigActivity.this,new BLStyleDialog.OnBLDialogBtnListener() {
                        @Override
                        public void onClick(Button btn) {
                            finish();
                        }
                    });
                } else if (resultCode == 120010 || resultCode == 20010) {
                    showVerifyCodeEditDialog();
                } else if (resultCode == 200  && device != null) {

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", device);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.putExtra("INTENT_MODEL", mProductinfo);
                    intent.setClass(EzvizDevConfigActivity.this, AddModuleCommActivity.class);
                    startActivity(intent);

                } else if (resultCode == 20007) {
                    BLCommonUtils.toastShow(EzvizDevConfigActivity.this, "设备不在线，注册平台失败，请检查网络环境并尝试重新复位添加");
                } else {
                    BLCommonUtils.toastShow(EzvizDevConfigActivity.this, "Error code:" + resultCode);
                }
            }
        }, mVirtualMac, mSerialNo, mSerialVerifyCode, mProductinfo);

        task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Probes the serial on a new thread and reports only through sendMessage:
     * MSG_QUERY_CAMERA_SUCCESS, or MSG_QUERY_CAMERA_FAIL with the exception's error code in arg1.
     */
    private void queryDeviceInfo() {
        new Thread() {
            @Override
            public void run() {
                mEZProbeDeviceInfo = mEZOpenSDK.probeDeviceInfo(mSerialNo, mSerialType);
                if (null != mEZProbeDeviceInfo) {
                    if (null != mEZProbeDeviceInfo.getBaseException()) {
                        sendMessage(MSG_QUERY_CAMERA_FAIL,mEZProbeDeviceInfo.getBaseException().getErrorCode());
                        LogUtil.e(TAG, "getCameraInfo fail :" + mEZProbeDeviceInfo.getBaseException().getErrorCode() + mEZProbeDeviceInfo.getBaseException().getMessage());
                    } else {
                        sendMessage(MSG_QUERY_CAMERA_SUCCESS);
                        LogUtil.i(TAG, "getCameraInfo success");
                    }
                } else {
                    // A null probe result is reported with arg1 set to 99, so it goes down the
                    // same failure path as an SDK error code.
                    sendMessage(MSG_QUERY_CAMERA_FAIL,99);
                    LogUtil.i(TAG, "getCameraInfo fail unknown:99");
                }
            }
        }.start();
    }

    /**
     * Posts an argument-free message to defiveFindHandler, so callers on any thread get their
     * handling on the main looper.
     */
    private void sendMessage(int what) {
        if (defiveFindHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            defiveFindHandler.sendMessage(msg);
        } else {
            LogUtil.e(TAG, "sendMessage-> mMsgHandler object is null");
        }
    }

    private void sendMessage(int what, int arg1) {
        if (defiveFindHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.arg1 = arg1;
            defiveFindHandler.sendMessage(msg);
        } else {
            LogUtil.e(TAG, "sendMessage-> mMsgHandler object is null");
        }
    }

    /**
     * Callback for AP-mode config. Only platform registration and errors affect the flow; the
     * other states are just logged.
     */
    private APWifiConfig.APConfigCallback mEzApConfigCallback = new APWifiConfig.APConfigCallback() {
        // 配置成功之后回调
        @Override
        public void onSuccess() {
            BLLog.i(TAG, ">>>onSuccess");
        }

        /**
         * 配置信息
         *
         * @param info 信息
         * @see com.ezviz.sdk.configwifi.EZConfigWifiInfoEnum
         */
        @Override
        public void onInfo(int info, String deviceSerial) {
            if (info == EZConfigWifiInfoEnum.CONNECTING_TO_WIFI.code) {//设备正在连接WiFi
                BLLog.i(TAG, ">>>设备正在连接WiFi");
            } else if (info == EZConfigWifiInfoEnum.CONNECTED_TO_WIFI.code) {//设备连接WiFi成功
                BLLog.i(TAG, ">>>设备连接WiFi成功");
            } else if (info == EZConfigWifiInfoEnum.CONNECTED_TO_PLATFORM.code) {//设备注册平台成功
                BLLog.i(TAG, ">>>设备注册平台成功");
                mRegisterSuccess = true;
                EZWiFiConfigManager.stopAPConfig();
                Message msg = new Message();
                msg.what = 0;
                msg.obj = mSerialNo;
                defiveFindHandler.sendMessage(msg);
            }
        }

        // 配置失败回调
        @Override
        public void OnError(int errorCode) {
            BLLog.i(TAG, ">>>超时");
            Message msg = new Message();
            msg.what = MSG_QUERY_CAMERA_FAIL;
            defiveFindHandler.sendMessage(msg);
        }
    };

    /**
     * Callback for smart config. Unlike the AP callback, it posts the serial the SDK reports, so
     * the handler ends configuration only if that serial equals mSerialNo.
     */
    private EZOpenSDKListener.EZStartConfigWifiCallback mEZStartConfigWifiCallback = new EZOpenSDKListener.EZStartConfigWifiCallback() {

        @Override
        public void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status) {
            BLLog.i(TAG, ">>>mEZStartConfigWifiCallback:: " + deviceSerial + "===" + status);
            if (status == EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING) {//设备正在连接WiFi
                BLLog.i(TAG, ">>>设备正在连接WiFi");
            } else if (status == EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED) {//设备连接WiFi成功
                BLLog.i(TAG, ">>>设备连接WiFi成功");
            } else if (status == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED) {//设备注册平台成功
                BLLog.i(TAG, ">>>设备注册平台成功");
                mRegisterSuccess = true;
                BLLog.i(TAG, "搜索到设备：" + deviceSerial);
                BLLog.i(TAG, "传入序列号：" + mSerialNo);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = deviceSerial;
                defiveFindHandler.sendMessage(msg);
            } else if (status == EZConstants.EZWifiConfigStatus.TIME_OUT) {//超时
                BLLog.i(TAG, ">>>超时");
                Message msg = new Message();
                msg.what = MSG_QUERY_CAMERA_FAIL;
                defiveFindHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Starts one config attempt and arms the 60 s overtime timer. It is reached after a successful
     * probe and again from each MSG_RETRY_CONFIG, and each call replaces the pending timer.
     */
    private void startConfig(String ssid, String password) {
        // Both flags are cleared so that a result from an earlier attempt does not decide this
        // one.
        mRegisterSuccess =false;
        isOverTime = false;
        // When the timer fires, isOverTime is set and the camera is probed again on the UI
        // thread's schedule; that probe's message decides success or no device.
        startOvertimeTimer(OVERTIME_CONNECT_WIFI_REGIST, new Runnable() {
            @Override
            public void run() {
                BLLog.e(TAG, "检测超时：isOverTime: " + isOverTime);
                isOverTime = true;
                queryDeviceInfo();
            }
        });
        BLLog.i(TAG, ">>>startConfigWifi:: " + JSON.toJSONString(mEZProbeDeviceInfo));
        // This fixed product id always uses AP config, whatever the probe reported, and stops any
        // earlier AP session first.
        if ("00000000000000000000000045500000".equals(mProductinfo.getPid())) {
            mEZOpenSDK.stopAPConfigWifiWithSsid();
            mEZOpenSDK.startAPConfigWifiWithSsid(ssid, password, mSerialNo,mSerialVerifyCode, mEzApConfigCallback);
        } else {
        if (null != mEZProbeDeviceInfo) {
            if (null != mEZProbeDeviceInfo.getEZProbeDeviceInfo()) {
                // A camera reporting supportWifi 3 gets smart config on a separate thread; an
                // IllegalArgumentException from the SDK is only printed there.
                if (mEZProbeDeviceInfo.getEZProbeDeviceInfo().getSupportWifi() == 3) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mEZOpenSDK.stopConfigWiFi();
                                BLLog.i(TAG, ">>>startConfigWifi:: " + mSerialNo + " == " + ssid);
                                mEZOpenSDK.startConfigWifi(EzvizDevConfigActivity.this, mSerialNo, ssid, password, EZConstants.EZWiFiConfigMode.EZWiFiConfigSmart, mEZStartConfigWifiCallback);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else if (mEZProbeDeviceInfo.getEZProbeDeviceInfo().getSupportAP() == 2) {
                    mEZOpenSDK.stopAPConfigWifiWithSsid();
                    mEZOpenSDK.startAPConfigWifiWithSsid(ssid, password, mSerialNo, mSerialVerifyCode,  "SoftAP_" + mSerialNo,"SoftAP_" + mSerialVerifyCode, true, mEzApConfigCallback);
                } 
            }
        }
        }
    }

    /**
     * Ends the session without a failure result. The button changes to the success-enter text only
     * when isJumpAdd is true.
     */
    private void handleQueryCameraSuccess(boolean isJumpAdd){
        isOverTime = false;
        stopConfigOnThread();
        exitDeviceConfig();
        if(isJumpAdd){
            mSubmitButton.setText(R.string.str_devices_configuration_suscess_enter);
        }
    }

    private void handleQueryCameraFail(int arg1){
        if(arg1 == 120020){
            handleQueryCameraSuccess(false);
        }
        LogUtil.e(TAG, "handleQueryCameraFail-> unkown error, errCode:" +arg1);
        // Each failure queues MSG_RETRY_CONFIG 5000 ms later. It lands in the handler's default
        // branch, which calls startConfig again and so re-arms the 60 s timer; exitDeviceConfig
        // and onDestroy remove a pending retry.
        defiveFindHandler.sendEmptyMessageDelayed(MSG_RETRY_CONFIG, 5000);
    }

    /**
     * 启动超时任务//连接wifi或者重连wifi
     *
     * @param delayMillis
     * @param task
     */
    private void startOvertimeTimer(long delayMillis, final Runnable task) {
        if (overTimeTimer != null) {
            overTimeTimer.cancel();
            overTimeTimer = null;
        }

        overTimeTimer = new Timer();
        overTimeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d(TAG, "startOvertimeTimer");
                runOnUiThread(task);
            }
        }, delayMillis);
    }
    /**
     * 取消超时任务
     */
    private void cancelOvertimeTimer() {
        if (overTimeTimer != null) {
            overTimeTimer.cancel();
        }
    }

    private void stopBonjour() {
        long startTime = System.currentTimeMillis();
        LogUtil.d(TAG, "stopBonjour cost time = " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * 新建线程关闭Bonjour
     */
    private synchronized void stopBonjourOnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                stopConfigAndBonjour(false);
                BLLog.i(TAG, "stopBonjourOnThread .cost time = " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }).start();
        BLLog.i(TAG, "stopBonjourOnThread ..................");
    }

    /**
     * 新建线程关闭Config
     */
    private synchronized void stopConfigOnThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                stopConfigAndBonjour(true);
                BLLog.i(TAG, "stopConfigOnThread .cost time = " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }).start();
    }

    /**
     * @param closeConfig
     *            true 关闭config, 反之关闭bonjour
     */
    private synchronized void stopConfigAndBonjour(boolean closeConfig) {

    }

    /**
     * Hides the keyboard on entry, with pan mode on API 19 and above and resize mode below. The
     * title includes the product name when product info is present.
     */
    @SuppressLint("StringFormatInvalid")
    private void init() {

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if (mProductinfo != null) {
            setTitle(getString(R.string.str_devices_configure_device, mProductinfo.getName()));
        }

    }

    /**
     * Stores the password under the SSID as key, so a later config on the same network overwrites
     * it. commit writes synchronously before the config starts.
     */
    private void saveConfigWiFiInfp(String ssid, String password) {
        SharedPreferences.Editor editor = mWiFiPreferences.edit();
        editor.putString(ssid, password);
        editor.commit();
    }

    private String getGateWay() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(info.gateway);
    }

    /**
     * Fires immediately, then every 500 ms. Because it is created only when null, calling
     * intoDeviceConfig again does not stack timers.
     */
    private void startScanNewDeviceTimer() {

        if (mRefrehConfigTextTimer == null) {
            mRefrehConfigTextTimer = new Timer();
            mRefrehConfigTextTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mInConfigDevice) {
                                refreshConfigText();
                            }

                        }
                    });

                }
            }, 0, 500);
        }

    }

    private void cancelScanNewDeviceTimer() {
        if (mRefrehConfigTextTimer != null) {
            mRefrehConfigTextTimer.cancel();
            mRefrehConfigTextTimer = null;
        }
    }

    /**
     * Resets the text, then appends a three-character suffix for the current phase. With 500 ms
     * ticks the cycle ".  ", ".. ", "..." repeats every 1.5 s.
     */
    private void refreshConfigText() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mSubmitButton.setText(R.string.str_devices_configuring);
                switch (mCount) {
                case 0:
                    mSubmitButton.append(".  ");
                    break;
                case 1:
                    mSubmitButton.append(".. ");
                    break;

                case 2:
                    mSubmitButton.append("...");
                    break;

                default:
                    break;
                }
                mCount++;
                // Wraps after phase 2, so mCount stays within 0 to 2.
                if (mCount > 2) {
                    mCount = 0;
                }
            }
        });

    }

    /**
     * Locks the inputs and swipe-back, saves the credentials and starts the animation;
     * exitDeviceConfig undoes each of these steps.
     */
    private void intoDeviceConfig(String ssid, String password) {
        setSwipeBackEnable(false);
        mConfigSuccDevList.clear();
        // Saved before any result is known, so the password is kept even if this config attempt
        // fails.
        saveConfigWiFiInfp(ssid, password);
        mSSIDView.setEnabled(false);
        mPasswordView.setEnabled(false);
        mInConfigDevice = true;
        mSubmitButton.setText(R.string.str_devices_configuring);
        startScanNewDeviceTimer();
    }

    /**
     * Stops the SDK session startConfig may have started (AP form for the fixed product id, else
     * smart and AP config), then clears every timer, the pending retry and the configuring flag.
     */
    private void exitDeviceConfig() {
        if ("00000000000000000000000045500000".equals(mProductinfo.getPid())) {
            mEZOpenSDK.stopAPConfigWifiWithSsid();
        } else {
            mEZOpenSDK.stopConfigWiFi();
            mEZOpenSDK.stopAPConfigWifiWithSsid();
        }
        defiveFindHandler.removeMessages(MSG_RETRY_CONFIG);
        setSwipeBackEnable(true);
        mInConfigDevice = false;
        mSSIDView.setEnabled(true);
        mPasswordView.setEnabled(true);
        cancelScanNewDeviceTimer();
        cancelOvertimeTimer();
        stopConfigAndBonjour(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK return from any launched screen, such as the failure page opened with
        // request code 5, resets the button and stops any session.
        if (resultCode == RESULT_OK) {
            mSubmitButton.setText(R.string.str_start_devices_pairing);
            exitDeviceConfig();
        }else if(resultCode == RESULT_CANCELED && requestCode == REQUEST_PERMISSION){
            toConfigDevice();
        }

    }

    @Override
    protected void back() {
        exitDeviceConfig();
        super.back();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        cancelOvertimeTimer();
        cancelScanNewDeviceTimer();
        defiveFindHandler.removeMessages(MSG_RETRY_CONFIG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBroadcastReceiver();
        if (BLCommonUtils.isWifiConnect(this)) {
            initWiFiSSIDView();
        }
    }

    /**
     * Fills the SSID and its saved password; when no password is stored, getString returns null
     * and the password field is cleared.
     */
    public void initWiFiSSIDView() {
        String ssid = BLCommonUtils.getWIFISSID(this);
        if (BLCommonUtils.isWifiConnect(this) && !TextUtils.isEmpty(ssid)) {
            mSSIDView.setText(ssid);
            mPasswordView.setText(mWiFiPreferences.getString(ssid, null));
        }
    }

    /**
     * Loads the product's config picture into the device icon when a picture path is present.
     */
    private void showBg() {
        if (mProductinfo.getConfigpic() != null) {
            BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mDevIconView, null);
        }

    }

    public void registerBroadcastReceiver() {
        if (mWifiBroadcastReceiver == null) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mWifiBroadcastReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }
    }

    /**
     * Reacts to each connectivity change by refilling the SSID and password when Wi-Fi is
     * connected.
     */
    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BLCommonUtils.isWifiConnect(EzvizDevConfigActivity.this)) {
                initWiFiSSIDView();
            }
        }
    }

    private void showWifiSetDialog() {

        BLAlert.showAlert(this, getString(R.string.str_common_hint),
                "请将设置中的'开启WLAN'权限允许使用，否则配网过程中会出现多次权限申请。",
                getString(R.string.str_settings_go_setting),
                new BLStyleDialog.OnBLDialogBtnListener() {
                    @Override
                    public void onClick(Button btn) {
                        goXiaoMiManager();
                    }
                }, getString(R.string.str_cancel), new BLStyleDialog.OnBLDialogBtnListener() {
            @Override
            public void onClick(Button btn) {

            }
        });

    }


    /**
     * 小米系统的权限管理页面适配
     */
    private void goXiaoMiManager() {
        String rom = BLRomUtils.getMIUIVersion();
        Intent i = null;
        try {
            if ("V5".equals(rom)) {
                Uri packageURI = Uri.parse("package:cn.net.cloudthink.smarthome");
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            } else if ("V6".equals(rom) ||"V7".equals(rom) ) {
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                i.putExtra("extra_pkgname", "cn.net.cloudthink.smarthome");
            }else if ("V8".equals(rom) ||"V9".equals(rom) ) {
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                i.putExtra("extra_pkgname", "cn.net.cloudthink.smarthome");
            } else {
                i = new Intent("miui.intent.action.APP_PERM_EDITOR");
                i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                i.putExtra("extra_pkgname", "cn.net.cloudthink.smarthome");
            }
            startActivityForResult(i, REQUEST_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DeviceDiscoveryListener deviceDiscoveryListener = new DeviceDiscoveryListener() {
        @Override
        public void onDeviceLost(DeviceInfo deviceInfo) {
            BLLog.i(TAG, "搜索到设备 onDeviceLost：" + JSON.toJSONString(deviceInfo));
        }

        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            if(deviceInfo != null){
                BLLog.i(TAG, "搜索到设备 deviceInfo：" + JSON.toJSONString(deviceInfo));
                BLLog.i(TAG, "搜索到设备：" + deviceInfo.getSerialNo());
                BLLog.i(TAG, "传入序列号：" + mSerialNo);
            }
            Message msg = new Message();
            msg.what = 0;
            msg.obj = deviceInfo;
            defiveFindHandler.sendMessage(msg);
        }
    
        @Override
        public void onError(String errorMsg, int errorCode) {
            BLLog.e(TAG, "搜索到设备 onError：" + errorMsg + "--" + errorCode);
        }
    };


    /**
     * Bound to the main looper, so every posted result, whatever thread sent it, updates views and
     * flags on the UI thread.
     */
    private Handler defiveFindHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Before overtime, a successful probe starts the config attempt. After overtime it
                // means the camera is reachable, and the flow ends on success-enter.
                case MSG_QUERY_CAMERA_SUCCESS:
                    if(isOverTime){
                        handleQueryCameraSuccess(true);
                    } else{
                        startConfig(mSSIDView.getText().toString(), mPasswordView.getText().toString());
                    }
                    break;

                // After overtime the failure is final unless a callback reported registration and
                // the probe code is 120020, which counts as success. Before overtime,
                // handleQueryCameraFail schedules a retry.
                case MSG_QUERY_CAMERA_FAIL:
                    BLLog.e(TAG, "MSG_QUERY_CAMERA_FAIL：isOverTime: " + isOverTime);
                    if(isOverTime){
                        if(!mRegisterSuccess){
                            isOverTime =false;
                            stopConfigOnThread();
                            exitDeviceConfig();
                            mSubmitButton.setText(R.string.str_devices_no_device);
                        } else{
                            if(msg.arg1 == 120020){
                                handleQueryCameraSuccess(true);
                            }else{
                                isOverTime =false;
                                stopConfigOnThread();
                                exitDeviceConfig();
                                mSubmitButton.setText(R.string.str_devices_no_device);
                            }
                        }
                    } else {
                        handleQueryCameraFail(msg.arg1);
                    }
                    break;

                // Carries the serial reported by a config callback in obj. An empty serial is
                // logged and dropped without changing state.
                case 0:
                    String serialNo = (String) msg.obj;

                    if (TextUtils.isEmpty(serialNo)) {
                        BLLog.i(TAG, "接收到无效的bonjour信息 为空");
                        return ;
                    }

                    // The timer is cancelled only when the serial matches mSerialNo.
                    if (mSerialNo != null && mSerialNo.equals(serialNo) ) {
                        cancelOvertimeTimer();
                        BLLog.i(TAG, "搜索到设备序列号相同：" + serialNo);
                        stopConfigOnThread();
                        exitDeviceConfig();
                        mSubmitButton.setText(R.string.str_devices_configuration_suscess_enter);
                        break;
                    }
                    break;

                // Reached by MSG_RETRY_CONFIG (3). It starts another attempt with the texts
                // currently in the SSID and password views.
                default:
                    startConfig(mSSIDView.getText().toString(), mPasswordView.getText().toString());
                    break;
            }
        }
    };

}
