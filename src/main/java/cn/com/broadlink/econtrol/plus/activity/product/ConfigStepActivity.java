/*
 * Walks the user through adding a device. initData picks a setup path (productType) from the
 * launch intent and the product's profile, and the Next button runs onNext along that path. For
 * card-based paths, the CardViewLayout pages 0 to 3 are entered and left through startCardView and
 * stopCardView as the layout reports page changes. The SSID and password read on page 1 are
 * carried into pages 2 and 3. Some paths hand off to other activities for gateway, sub-device, AP
 * or camera setup, and their results come back through onNewIntent and onActivityResult. On
 * Android 8.1 and later, leaving the first page also needs the location service to be on.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewLayout;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPage;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigStepActivity extends TitleActivity {

    /**
     * Values for productType, which onNext switches on. Only TYPE_QR, TYPE_DIRECT_AP, TYPE_SUBDEV,
     * TYPE_ETHRNET and TYPE_MORE are set from the profile; TYPE_COMMOM and TYPE_CAMERA can come
     * only from the intent extra or from the TYPE_MORE chooser.
     */
    public static final int                  TYPE_COMMOM      = 0;
    public static final int                  TYPE_CAMERA      = 1;
    public static final int                  TYPE_QR          = 2;
    public static final int                  TYPE_DIRECT_AP   = 3;
    public static final int                  TYPE_ETHRNET     = 4;
    public static final int                  TYPE_SUBDEV      = 5;
    public static final int                  TYPE_MORE        = 6;
    /**
     * Request codes for onActivityResult. REQUEST_CAMERA is also given to the AP page as its next
     * command.
     */
    public static final int                  REQUEST_CAMERA   = 2;
    public static final int                  REQUEST_TRY      = 1;
    /**
     * When onNewIntent receives this INTENT_CONFIG_FLAG value, the activity restarts instead of
     * handling a result.
     */
    public static final int                  CONFIG_FLAG      = 3;
    /**
     * Starts at 11 in initData and is replaced by the profile, by onNewIntent or by a REQUEST_TRY
     * result before page 3 receives it.
     */
    private Integer                          configType;
    /**
     * Router credentials, filled on page 1 or by onNewIntent and passed into pages 2 and 3 when
     * they are entered.
     */
    private String                           ssidStr;
    private String                           ssidPwd;
    public CardViewLayout                    mCardLayout;
    private CardViewPage                     mInfoLayout;
    private CardViewPage                     mEditLayout;
    private CardViewPage                     mQrLayout;
    private CardViewPage                     mTodoLayout;
    private TextView                         mNextView;
    private ProductInfoResult.ProductDninfo  productinfo;
    /**
     * Index of the card page last entered through startCardView. It stays -1 until then, so the
     * first stopCardView call matches no case.
     */
    private volatile int                     curPosition;
    private BLRoomInfo                       roomInfo;
    private int                              productType;
    private ArrayList<BLDNADevice>           mCacheList;
    private int                              mConfigFlag;
    /**
     * Starts as an empty list rather than null, so the size and contains checks in onNext and
     * showSelectAlert work even when the profile branch never fills it.
     */
    private List<String>                     mDevProtocols    = new ArrayList<String>();
    private List<BLDeviceInfo>               mDeviceInfoList;
	/**
	 * Broadcast from onResume while location is on, on every resume and not only when location
	 * changes.
	 */
	public static final String				LOCATION_SERVICE_CHANGE_ACTION	= "cn.com.broadlink.econtrol.plus.LOCATION_SERVICE_CHANGE";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because initView reads productinfo for the title;
        // findView must run before both initView and setListen, which use the views it binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_config_layout_step);
        setBackVisible(R.string.str_common_cancel, -1, 0);
        initData();
        findView();
        initView();
        setListen();
        // 定位服务未开启时提示开启
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
			initLocation();
		}
    }

	@Override
	protected void onResume() {
	    super.onResume();
	    // 定位服务已开启时发广播通知
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && BLCommonUtils.isLocationEnable(this)){
			// This fires on every resume while location is on, including the return from the
			// system location settings opened by initLocation.
			sendBroadcast(new Intent(LOCATION_SERVICE_CHANGE_ACTION));
		}
	}
    
    private void initData() {
        // INTENT_ARRAY is read twice, once as a parcelable list into mCacheList and once as a
        // serializable list into mDeviceInfoList.
        roomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        productinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mCacheList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
        // Default path when the profile decides nothing: the caller's INTENT_ACTION, or 0
        // (TYPE_COMMOM) when that extra is absent.
        productType = getIntent().getIntExtra("INTENT_ACTION", 0);
        mDeviceInfoList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        configType = 11;
        BLDevProfileInfo devProfileResult = BLProfileTools.queryProfileInfoByPid(productinfo.getPid());
        if (devProfileResult != null) {
            int wificonfigtype = devProfileResult.getWificonfigtype();
            // The bit tests run in order, so bit 3 wins over bit 5. For example, wificonfigtype 8
            // gives TYPE_QR with configType 13, 32 gives TYPE_DIRECT_AP with 12, and 40 has both
            // bits set but still takes the bit 3 branch.
            if (((wificonfigtype >> 3) & 0x1) == 1) {
                //ezviz
                productType = TYPE_QR;
                configType = 13;
            } else if (((wificonfigtype >> 5) & 0x1) == 1) {
                //ap
                productType = TYPE_DIRECT_AP;
                configType = 12;
            } else if (devProfileResult.getIssubdev() == 1) {
                //子设备
                productType = TYPE_SUBDEV;
            } else {
                //普通设备，及其他支持的配置方式
                mDevProtocols = BLDevSrvConstans.getDevProtocols(devProfileResult.getSrvs());
                // A single protocol other than "101", or no protocols at all, leaves productType
                // as it came from the intent. Two or more protocols always go to the TYPE_MORE
                // chooser.
                if (mDevProtocols.size() == 1) {
                    if ("101".equals(mDevProtocols.get(0))) {
                        productType = TYPE_ETHRNET;
                    }
                } else if (mDevProtocols.size() > 1) {
                    productType = TYPE_MORE;
                }
            }
        }
        curPosition = -1;
    }

    private void findView() {
        mCardLayout = (CardViewLayout) findViewById(R.id.config_layout);
        mInfoLayout = (CardViewPage) findViewById(R.id.config_info);
        mEditLayout = (CardViewPage) findViewById(R.id.config_edit);
        mQrLayout = (CardViewPage) findViewById(R.id.config_qr);
        mTodoLayout = (CardViewPage) findViewById(R.id.config_todo);
        mNextView = (TextView) findViewById(R.id.config_next);
    }

    private void initView() {
        if (productinfo != null) {
            setTitle(getResources().getString(R.string.str_common_add) + " " + productinfo.getModel());
        }
        // Sets up the card layout on page 0, then binds the default Next handler.
        mCardLayout.fixAutoScolllEditTextPosition();
        mCardLayout.setCanClickViewScroll(false);
        mCardLayout.execInitPosition(this, 0, true, 0);
        mNextView.setText(R.string.str_common_next);
        mNextView.setBackgroundResource(R.color.bl_yellow_color);
        resetNextAction();
    }

    /**
     * 设置Layout滑动监听器
     */
    private void setListen() {
        mCardLayout.setOnViewChangedListener(new CardViewLayout.OnViewChangedListener() {

            @Override
            public void onChanged(View view, int position) {
                if (productinfo != null) {
                    // Leaves the previously entered page before entering the new one. On the first
                    // change curPosition is -1, so stopCardView does nothing.
                    stopCardView(curPosition);
                    startCardView(position);
                }
            }

            @Override
            public void onDestroy() {
                // Every page is told to leave, not only the current one, so no page keeps running
                // when the layout is destroyed.
                if (productinfo != null) {
                    if (mInfoLayout != null) {
                        mInfoLayout.onOut();
                    }
                    if (mEditLayout != null) {
                        mEditLayout.onOut();
                    }
                    if (mQrLayout != null) {
                        mQrLayout.onOut();
                    }
                    if (mTodoLayout != null) {
                        mTodoLayout.onOut();
                    }
                }
            }
        });
    }

    private void initLocation() {
        // The dialog only offers to open the system location settings; the return from there is
        // seen in onResume.
        BLAlert.showDilog(ConfigStepActivity.this, null, getString(R.string.str_location_service_unable_hint), getString(R.string.str_location_service_set), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK opens the settings screen as a separate task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The parameter shadows the field. The field is updated only for pages 0 to 3, so an
     * out-of-range position leaves curPosition on the last real page, and the next change leaves
     * that page again.
     */
    private void startCardView(int curPosition) {
        switch (curPosition) {
            case 0 :
                this.curPosition = curPosition;
                mInfoLayout.onIn(this, productinfo);
                break;
            case 1 :
                this.curPosition = curPosition;
                mEditLayout.onIn(this);
                break;
            case 2 :
                this.curPosition = curPosition;
                mQrLayout.onIn(this, productinfo, roomInfo, ssidStr, ssidPwd);
                break;
            case 3 :
                this.curPosition = curPosition;
                // The last page gets everything gathered so far: the credentials from page 1, the
                // chosen configType and productType, and the cached device list.
                mTodoLayout.onIn(this, productinfo, roomInfo, ssidStr, ssidPwd, configType,
                        productType, mCacheList);
                break;
            default :
                break;
        }
    }

    private void stopCardView(int curPosition) {
        switch (curPosition) {
            case 0 :
                mInfoLayout.onOut();
                break;
            case 1 :
                mEditLayout.onOut();
                break;
            case 2 :
                mQrLayout.onOut();
                break;
            case 3 :
                mTodoLayout.onOut();
                break;
            default :
                break;
        }
    }

    private void onNext() {
        if (productinfo != null) {
            switch (productType) {
                // 普通设备
                case TYPE_COMMOM :
                    int position = mCardLayout.getCurPosition();
                    switch (position) {
                        case 0 :
                            // dectionWifiConnect returns true when Wi-Fi is not usable, so true
                            // means stop here; the dialog has already been shown.
                            if (dectionWifiConnect()) {
                                break;
                            }
                            // 需开启手机定位服务，否则不给进入下页
                			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                				initLocation();
                				break;
                			}
                            mCardLayout.scrollView(true, true);
                            break;
                        case 1 :
                            // 获取路由器信息
                            Map<String, Object> map = mEditLayout.onOut();
                            if (map != null) {
                                ssidStr = (String) map.get("ssidStr");
                                ssidPwd = (String) map.get("ssidPwd");
                                // A snapshot of the locally found Wi-Fi devices is taken here,
                                // then passed on to page 3 through startCardView.
                                mCacheList = (ArrayList<BLDNADevice>) ((EControlApplication) getApplication()).mBLDeviceManager.getLoaclWifiDeviceList();
                                // Calls scrollView with the constant TYPE_DIRECT_AP, value 3,
                                // where the QR path below calls scrollView(true, true).
                                mCardLayout.scrollView(TYPE_DIRECT_AP, true);
                            }
                            break;
                        case 3 :
                            // Page 3 is where configuration runs, so Next only asks the user to
                            // wait.
                            Toast.makeText(ConfigStepActivity.this, R.string.str_devices_device_wait_configure, Toast.LENGTH_SHORT).show();
                            break;
                        default :
                            break;
                    }
                    break;
                // 摄像头
                case TYPE_CAMERA :
                    if (dectionWifiConnect()) {
                        break;
                    }
                    // The static target type is set before configCamera starts, so that it is in
                    // place for that flow.
                    BLCameraInfo.toType = BLCameraInfo.Type.TO_ADD_PRODUCT;
                    CameraAccessTokenHelper.getInstance().configCamera(this, true);
                    break;
                // 扫描二维码
                case TYPE_QR :
                    int position2 = mCardLayout.getCurPosition();
                    switch (position2) {
                        case 0 :
                            if (dectionWifiConnect()) {
                                break;
                            }
                            // 需开启手机定位服务，否则不给进入下页
                			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                				initLocation();
                				break;
                			}
                            mCardLayout.scrollView(true, true);
                            break;
                        case 1 :
                            // 获取路由器信息
                            Map<String, Object> map = mEditLayout.onOut();
                            if (map != null) {
                                ssidStr = (String) map.get("ssidStr");
                                ssidPwd = (String) map.get("ssidPwd");
                                mCacheList = (ArrayList<BLDNADevice>) ((EControlApplication) getApplication()).mBLDeviceManager.getLoaclWifiDeviceList();
                                mCardLayout.scrollView(true, true);
                            }
                            break;
                        case 2 :
                            // Page 2 exists only on the QR path; here Next simply moves on to page
                            // 3.
                            mCardLayout.scrollView(true, true);
                            break;
                        case 3 :
                            Toast.makeText(ConfigStepActivity.this, R.string.str_devices_device_wait_configure, Toast.LENGTH_SHORT).show();
                            break;
                        default :
                            break;
                    }
                    break;
                // 直连AP
                case TYPE_DIRECT_AP :
                    int position1 = mCardLayout.getCurPosition();
                    switch (position1) {
                        case 0 :
                            if (dectionWifiConnect()) {
                                break;
                            }
                            // 需开启手机定位服务，否则不给进入下页
                			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(this)){
                				initLocation();
                				break;
                			}
                            // The AP path never reaches the later cards from here; it opens the AP
                            // instruction screen instead.
                            intoApPage();
                            break;
                        default :
                            break;
                    }
                    break;
                // 有线网关
                case TYPE_ETHRNET :
                    if (dectionWifiConnect()) {
                        break;
                    }
                    Intent intent = new Intent(ConfigStepActivity.this, ScanGateWayDevActivity.class);
                    intent.putExtra("INTENT_ROOM", roomInfo);
                    intent.putExtra("INTENT_OBJECT", productinfo);
                    startActivity(intent);
                    // The gateway and sub-device screens replace this activity, so Back does not
                    // return to it.
                    finish();
                    break;
                case TYPE_SUBDEV :
                    // mDevProtocols is filled only in initData's final branch. When the sub-device
                    // branch set TYPE_SUBDEV, the list is empty and the Wi-Fi check is skipped; it
                    // can apply only after the TYPE_MORE chooser picks "16".
                    if (mDevProtocols.contains("15") && dectionWifiConnect()) {
                        break;
                    }
                    Intent intentSub = new Intent(ConfigStepActivity.this, AddDeviceSelectActivity.class);
                    intentSub.putExtra("INTENT_ROOM", roomInfo);
                    intentSub.putExtra("INTENT_OBJECT", productinfo);
                    intentSub.putExtra("INTENT_ARRAY", (Serializable) mDeviceInfoList);
                    startActivity(intentSub);
                    finish();
                    break;
                case TYPE_MORE :
                    showSelectAlert();
                    break;
                default :
                    break;
            }
        }
    }

    private void showSelectAlert() {
        // Labels exist only for "1", "16" and "101". Any other protocol gets a null label in the
        // list at the same index.
        Map<String, String> map = new HashMap<String, String>();
        map.put("1", getString(R.string.str_config_type_wifi));
        map.put("16", getString(R.string.str_config_type_fastcon));
        map.put("101", getString(R.string.str_config_type_ethrnet));

        String[] ss = new String[mDevProtocols.size()];
        for (int i = 0; i < mDevProtocols.size(); i++) {
            ss[i] = map.get(mDevProtocols.get(i));
        }

        BLListAlert.showAlert(ConfigStepActivity.this, getString(R.string.str_config_type), ss, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int position) {
                // The tapped index maps back to the protocol at the same index. For example, with
                // protocols ["1","101"], tapping item 1 gives "101", TYPE_ETHRNET, and onNext
                // opens the gateway scan. A protocol with no match leaves TYPE_MORE set, so onNext
                // shows this chooser again.
                String pro = mDevProtocols.get(position);
                if ("1".equals(pro)) {
                    productType = TYPE_COMMOM;
                } else if ("16".equals(pro)) {
                    productType = TYPE_SUBDEV;
                } else if ("101".equals(pro)) {
                    productType = TYPE_ETHRNET;
                }
                onNext();
            }
        });
    }

    /**
     * 检测WIFI是否连通
     */
    private boolean dectionWifiConnect() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Blocks when either the app's Wi-Fi connection check fails or the Wi-Fi radio is not
        // fully enabled.
        if (!BLCommonUtils.isWifiConnect(this) || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_no_wifi_dialog_tip), getString(R.string.str_common_sure), null, null);
            return true;
        }
        return false;
    }

    /**
     * 到AP界面 让设备进入AP
     */
    private void intoApPage() {
        // Builds a one-page ConfigInfosActivity setup that asks the user to put the device into AP
        // mode, with REQUEST_CAMERA as its next command and result code -1.
        ConfigInfosActivity.PageConfig.Param apparam = new ConfigInfosActivity.PageConfig.Param();
        apparam.setTitle(getResources().getString(R.string.str_common_add) + " " + productinfo.getModel());
        apparam.setImgID(R.drawable.ap_picture_wlan);
        apparam.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info4));
        apparam.setNextStr(getString(R.string.str_into_wifi_set));
        apparam.setNextCmd(REQUEST_CAMERA);
        apparam.setResultCode(-1);
        ConfigInfosActivity.PageConfig config = new ConfigInfosActivity.PageConfig();
        config.getParamArrayList().add(apparam);
        Intent intent = new Intent();
        intent.setClass(ConfigStepActivity.this, ConfigInfosActivity.class);
        intent.putExtra("INTENT_VALUE", config);
        intent.putExtra("INTENT_ACTION", productType);
        intent.putExtra("INTENT_OBJECT", productinfo);
        // Started without a request code, so any result comes back through onNewIntent rather than
        // onActivityResult.
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // mCacheList is replaced even on the restart path, but that value is lost when the
        // activity finishes.
        mConfigFlag = intent.getIntExtra("INTENT_CONFIG_FLAG", 0);
        mCacheList = intent.getParcelableArrayListExtra("INTENT_ARRAY");
        if (mConfigFlag == CONFIG_FLAG) {
            // getIntent still returns the launch intent, because setIntent is never called, so the
            // restarted activity gets its original extras. Zero transitions before and after
            // finish hide the restart.
            Intent mIntent = getIntent();
            overridePendingTransition(0, 0);
            this.finish();
            overridePendingTransition(0, 0);
            startActivity(mIntent);
        } else {
            switch (productType) {
                case TYPE_CAMERA :
                    // The value is set as the flags of the capture intent, which is started for a
                    // REQUEST_CAMERA result.
                    int nCameraIndex = 0x40000000;
                    Intent cameraIntent = new Intent();
                    cameraIntent.setFlags(nCameraIndex);
                    cameraIntent.putExtra("INTENT_NAME", R.string.str_devices_add);
                    cameraIntent.setClass(ConfigStepActivity.this, CaptureCommActivity.class);
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                    break;
                case TYPE_COMMOM :
                case TYPE_DIRECT_AP :
                    // Takes the setup type and credentials from the incoming intent, defaulting
                    // configType to 11. Only value 12 moves the cards on.
                    configType = intent.getIntExtra("INTENT_VALUE", 11);
                    ssidStr = intent.getStringExtra("INTENT_NAME");
                    ssidPwd = intent.getStringExtra("INTENT_PASSWORD");
                    if (configType == 12) {
                        mCardLayout.scrollView(TYPE_DIRECT_AP, true);
                    }
                    break;
                case TYPE_QR :
                    break;
                case TYPE_ETHRNET :
                    break;
                default :
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 finishes the activity, but the switch below still runs for the same
        // result.
        if (resultCode == 1) {
            this.finish();
        }
        switch (requestCode) {
            case REQUEST_CAMERA :
                if (resultCode == RESULT_OK) {
                    // The Next handler is reset first, so the page is back on onNext whatever
                    // handler a page had set.
                    resetNextAction();
                    String code = data.getStringExtra("INTENT_CODE");
                    // A missing or empty scanned code is ignored, and nothing starts.
                    if (!TextUtils.isEmpty(code)) {
                        ConfigHelper.getInstance(this).toConfigEzvizDev(productinfo, roomInfo, code);
                    }
                }
                break;
            case REQUEST_TRY :
                if (resultCode == RESULT_OK) {
                    resetNextAction();
                    // The retry screen can switch configType before the cards scroll on, with 11
                    // as the default.
                    configType = data.getIntExtra("INTENT_VALUE", 11);
                    mCardLayout.scrollView(TYPE_DIRECT_AP, true);
                }
                break;
            default :
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores the default Next behaviour (onNext). setNextContent falls back to this when given a
     * null listener.
     */
    public void resetNextAction() {
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    /**
     * strId above 0 sets the label and -1 clears it; 0 or any other negative value keeps the
     * current label. reId is used only when positive, so 0 keeps the current background.
     */
    public void setNextContent(int strId, int reId, View.OnClickListener onClicklistener) {
        if (strId > 0) {
            mNextView.setText(strId);
        }
        if (strId == -1) {
            mNextView.setText("");
        }
        if (reId > 0) {
            mNextView.setBackgroundResource(reId);
        }
        if (onClicklistener != null) {
            mNextView.setOnClickListener(onClicklistener);
        } else {
            resetNextAction();
        }
    }

    public void setNextClickEnable(boolean enable) {
        // Only clickability and colour change; the click listener stays bound.
        mNextView.setClickable(enable);
        mNextView.setBackgroundResource(enable ? R.color.bl_yellow_color : R.color.gray);
    }
}
