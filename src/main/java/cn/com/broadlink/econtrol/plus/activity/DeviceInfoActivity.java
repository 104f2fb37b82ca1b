/*
 * Shows diagnostic details for one device passed in the intent and lets the user copy them to the
 * clipboard as JSON. onCreate reads the device and module extras, binds the views and hides rows
 * that do not apply. It then fills the static values and calls queryDeviceInfo. That call runs
 * five background lookups (device cloud, firmware, data cloud, connection state, SDK host) in
 * parallel and shows all results on the main thread once every lookup has finished. Each result
 * carries a type constant that routes it to its row, and the cloud lookups also write entries into
 * the shared mCopyJson, which the copy button extends. A row showing the failure text reruns every
 * lookup when tapped, unless a query is still running.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends TitleBarActivity implements View.OnClickListener {

    private TextView           mTvPid;

    private TextView           mTvDid;

    private TextView           mDeviceCloud;

    private TextView           mTvMac;

    private TextView           mTvFirmware;

    private TextView           mConnectStatus;

    private BLDeviceInfo       mDeviceInfo;

    private BLModuleInfo       mModuleInfo;

    /**
     * Shared by the query observer, which adds the cloud entries as results arrive, and by the
     * copy button, which adds the static fields. Both write on the main thread, and a repeated put
     * replaces the earlier value under the same key.
     */
    private JSONObject         mCopyJson;

    /**
     * Type tags carried by InfoType so that onNext knows which row a result belongs to; the values
     * only need to be distinct.
     */
    private static final int   DEVICE_CLOUD_TYPE    = 0;

    private static final int   FIREWARE_TYPE        = 1;

    private static final int   DEVICE_STATUS        = 2;

    private static final int   DATA_CLOUD_TYPE      = 3;

    private static final int   SDK_TYPE             = 4;

    /**
     * Host suffixes; the lookups build full hostnames by prepending a number (device type or
     * license id) through plain string concatenation.
     */
    private static final String DEVICE_CLOUD_IP     = "backup.devicecloud.example";

    private static final String DEVICE_MAIN_CLOUD_IP = "main.devicecloud.example";

    private static final String DATA_CLOUD_IP       = "rtasquery.datacloud.example";

    private static final String DEVICE_SDK_IP       = "access.sdkcloud.example";

    private TextView           mDataCloud;

    private TextView           mDeviceSdk;

    private Button             mBtnCopy;

    private TextView           mIrcode;

    private TextView           mBrand;

    /**
     * True from the observer's onStart until its onComplete; onClick checks it so that a retry
     * never starts a second query while one is running.
     */
    private boolean            mIsQuery             = false;

    /**
     * Kept so onDestroy can dispose the running query; each call to queryDeviceInfo replaces it.
     */
    private Disposable         mQueryDisposable;

    private RelativeLayout     mDidLayout;

    private RelativeLayout     mDeviceCloudLayout;

    private RelativeLayout     mFirmWareLayout;

    private RelativeLayout     mConnectStatusLayout;

    private RelativeLayout     mDataCloudLayout;

    private RelativeLayout     mSDKLayout;

    private RelativeLayout     mIrcodeLayout;

    private RelativeLayout     mBrandLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_activity_layout);
        // Both extras are used without null checks in initView and initData, so the caller must
        // supply them.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Views must be bound before initView and initData touch them, and initData ends by
        // starting the query.
        findView();
        initView();
        initData();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops delivery to the observer, so it no longer updates views or dismisses the
        // dialog after the activity is gone.
        if (mQueryDisposable != null) {
            mQueryDisposable.dispose();
        }
        super.onDestroy();
    }

    private void findView() {
        mTvPid = (TextView) findViewById(R.id.tv_pid);
        mTvDid = (TextView) findViewById(R.id.tv_did);
        mDeviceCloud = (TextView) findViewById(R.id.device_cloud);
        mTvMac = (TextView) findViewById(R.id.tv_mac);
        mTvFirmware = (TextView) findViewById(R.id.tv_firmware);
        mConnectStatus = (TextView) findViewById(R.id.connect_status);
        mDataCloud = (TextView) findViewById(R.id.data_cloud);
        mDeviceSdk = (TextView) findViewById(R.id.device_sdk);
        mBtnCopy = (Button) findViewById(R.id.btn_copy);
        mIrcode = (TextView) findViewById(R.id.tv_ircode);
        mBrand = (TextView) findViewById(R.id.tv_brand);
        mDidLayout = (RelativeLayout) findViewById(R.id.ll_did);
        mDeviceCloudLayout = (RelativeLayout) findViewById(R.id.ll_device_cloud);
        mFirmWareLayout = (RelativeLayout) findViewById(R.id.ll_firmware);
        mConnectStatusLayout = (RelativeLayout) findViewById(R.id.ll_connect_status);
        mDataCloudLayout = (RelativeLayout) findViewById(R.id.ll_data_cloud);
        mSDKLayout = (RelativeLayout) findViewById(R.id.ll_sdk);
        mIrcodeLayout = (RelativeLayout) findViewById(R.id.ll_ircode);
        mBrandLayout = (RelativeLayout) findViewById(R.id.ll_brand);
    }

    private void initView() {
        setBackVisible();
        setTitle(getString(R.string.str_module_more_device_info));
        // Sub-devices (non-empty pdid) and RM modules show DID and firmware, while the cloud,
        // connection and SDK rows are hidden even though their lookups still run. For other
        // devices, row visibility stays as the layout defines it.
        if (!TextUtils.isEmpty(mDeviceInfo.getPdid()) || BLModuleType.isRmModule(mModuleInfo.getType())) {//子设备自研设备
            mDidLayout.setVisibility(View.VISIBLE);
            mDeviceCloudLayout.setVisibility(View.GONE);
            mFirmWareLayout.setVisibility(View.VISIBLE);
            mConnectStatusLayout.setVisibility(View.GONE);
            mDataCloudLayout.setVisibility(View.GONE);
            mSDKLayout.setVisibility(View.GONE);
            // RM modules also show the IR code and brand that initData parses from the module's
            // extend JSON.
            if (BLModuleType.isRmModule(mModuleInfo.getType())) {
                mIrcodeLayout.setVisibility(View.VISIBLE);
                mBrandLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    private void initData() {
        mCopyJson = new JSONObject();
        // For a sub-device, PID and MAC come from the cached record found by its DID; if the cache
        // has no record, both rows stay empty.
        if (!TextUtils.isEmpty(mDeviceInfo.getPdid())) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager
                    .queryDeivceFromCache(mDeviceInfo.getDid());
            if (deviceInfo != null) {
                mTvPid.setText(deviceInfo.getPid());
                mTvMac.setText(deviceInfo.getMac());

            }
        } else {
            mTvPid.setText(mDeviceInfo.getPid());
            mTvMac.setText(mDeviceInfo.getMac());
        }
        mTvDid.setText(mDeviceInfo.getDid());
        // 解析扩展字段
        if (!TextUtils.isEmpty(mModuleInfo.getExtend())) {
            // fastjson's getLongValue and getIntValue return 0 for a missing key, so an absent or
            // zero id shows as empty text. For example, {"irid":0,"brandid":12} gives an empty IR
            // code and the brand "12".
            com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(mModuleInfo.getExtend());
            if (json != null) {
                Long ircode = json.getLongValue("irid");
                int brand = json.getIntValue("brandid");
                mIrcode.setText(ircode == 0 ? "" : ircode + "");
                mBrand.setText(brand == 0 ? "" : brand + "");
            }
        }
        queryDeviceInfo();
    }

    /**
     * Display strings for the five query rows, filled as results arrive and pushed to the views by
     * showInfoResult. One instance lives in each query's observer, so every run starts from the
     * loading text.
     */
    private class InfoResult {
        String deviceCloud;

        String fireWare;

        String connectStatus;

        String dataCloud;

        String sdkip;

        public String getDeviceCloud() {
            return deviceCloud;
        }

        public void setDeviceCloud(String deviceCloud) {
            this.deviceCloud = deviceCloud;
        }

        public String getFireWare() {
            return fireWare;
        }

        public void setFireWare(String fireWare) {
            this.fireWare = fireWare;
        }

        public String getDataCloud() {
            return dataCloud;
        }

        public void setDataCloud(String dataCloud) {
            this.dataCloud = dataCloud;
        }

        public String getConectStastus() {
            return connectStatus;
        }

        public void setConectStastus(String connectStatus) {
            this.connectStatus = connectStatus;
        }

        public String getSdkip() {
            return sdkip;
        }

        public void setSdkip(String sdkip) {
            this.sdkip = sdkip;
        }

    }

    private void setListener() {

        // The five query rows share onClick for retrying. These listeners are attached after
        // initData has already started the first query.
        mDeviceCloud.setOnClickListener(this);
        mTvFirmware.setOnClickListener(this);
        mConnectStatus.setOnClickListener(this);
        mDataCloud.setOnClickListener(this);
        mDeviceSdk.setOnClickListener(this);

        mBtnCopy.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                try {
                    // PID and MAC are always copied. The branch then mirrors initView: full
                    // devices add DID, firmware and connection text, while sub-devices and RM
                    // modules add IRCODE and BRAND, using an empty string when the view is empty.
                    // Cloud entries already put by onNext stay in the object.
                    mCopyJson.put("PID", mTvPid.getText().toString());
                    mCopyJson.put("MAC", mTvMac.getText().toString());
                    if (TextUtils.isEmpty(mDeviceInfo.getPdid()) && !BLModuleType.isRmModule(mModuleInfo.getType())) {
                        mCopyJson.put("DID", mTvDid.getText().toString());
                        mCopyJson.put("固件", mTvFirmware.getText().toString());
                        mCopyJson.put("连接状态", mConnectStatus.getText().toString());
                    } else {

                        if (!TextUtils.isEmpty(mIrcode.getText())) {
                            mCopyJson.put("IRCODE", mIrcode.getText().toString());
                        } else {
                            mCopyJson.put("IRCODE", "");
                        }
                        if (!TextUtils.isEmpty(mBrand.getText())) {
                            mCopyJson.put("BRAND", mBrand.getText().toString());
                        } else {
                            mCopyJson.put("BRAND", "");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 获取ClipboardManager实例对象
                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The JSON text goes to the clipboard as plain text; if the query has not yet
                // delivered the cloud results, those entries are simply absent.
                ClipData clipData = ClipData.newPlainText("Label", mCopyJson.toString());
                // 把ClipData放到ClipboardManager中
                clip.setPrimaryClip(clipData);
                BLCommonUtils.toastShow(DeviceInfoActivity.this, getString(R.string.str_copy_sucess));
            }
        });

    }
    /**
     * Outcome of one lookup: value is the row text (country, version, status or the failure text),
     * type selects the row, and ip holds resolved addresses for the cloud lookups.
     */
    public class InfoType {
        String value;

        int type;

        String ip;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }
    }

    @Override
    public void onClick(View v) {
        TextView mTextView = (TextView) v;
        // Only a row currently showing the failure text triggers a retry, and the retry reruns all
        // five lookups, not just that row.
        if (!TextUtils.isEmpty(mTextView.getText()) && getString(R.string.str_fail_tip).equals(mTextView.getText().toString())) {
            // 重试
            if (!mIsQuery) {
                queryDeviceInfo();
            }
        }
    }

    /**
     * 查询域名所在国家
     *
     * @param hostname 网址
     * @return 国家
     */
    public InfoType getCountry(String hostname, int type) {
        // Blocking network work, run on the io scheduler by the query observables. It resolves the
        // hostname, records all of its addresses, and asks a web lookup service about the first
        // address. It returns the "country" field from the response. Any exception or non-200
        // response sets the value to the failure text. The type is set on every path, but ip is
        // set only when name resolution succeeded.
        InfoType result = new InfoType();
        result.setType(type);
        String address = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            // 获取网址的ip
            InetAddress[] addresses = null;
            addresses = InetAddress.getAllByName(hostname);
            if (addresses != null && addresses.length > 0) {
                for (int i = 0; i < addresses.length; i++) {
                    // Addresses are joined with ':' in resolution order; for example, two
                    // addresses A and B give "A:B".
                    address = (address == null ? "" : address + ":") + addresses[i].getHostAddress();
                }
                result.setIp(address);
            }
            // 解析该IP的国家信息
            String url = "http://ip.taobao.com/service/getIpInfo.php?ip=" + addresses[0].getHostAddress();
            URL ip = new URL(url);
            connection = (HttpURLConnection) ip.openConnection();
            // Only a 5-second read timeout is set on this connection.
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setRequestProperty("user-agent",                           // 浏览器用户代理
                                          "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.7 Safari/537.36");
            // 解析返回结果
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
                reader = new BufferedReader(isr);
                String line = null;
                StringBuffer jsonstr = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    jsonstr.append(line);
                }
                // The whole body is read and parsed as one object. If "data" is missing, the call
                // on it throws inside the try and the value becomes the failure text. If only
                // "country" is missing, optString gives an empty string.
                JSONObject jsonObject = new JSONObject(jsonstr.toString());
                JSONObject data = jsonObject.optJSONObject("data");
                String coutry = data.optString("country");
                result.setValue(coutry);
                return result;
            }
            // A non-200 status falls through to the failure text, which is returned after finally
            // runs.
            result.setValue(getString(R.string.str_fail_tip));
        } catch (Exception e) {
            e.printStackTrace();
            result.setValue(getString(R.string.str_fail_tip));
            return result;
        } finally {
            // Runs on every path, including the early returns, so the reader is closed and the
            // connection released.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * 查询设备信息
     */
    private void queryDeviceInfo() {
        // One observable per row. merge with a concurrency limit of 5 subscribes to all five at
        // once, so they run in parallel on io threads. Their results reach the main thread in
        // completion order, not list order.
        List<Observable<DeviceInfoActivity.InfoType>> apis = new ArrayList<>();
        apis.add(getDeviceCloudiP());
        apis.add(getFireWare());
        apis.add(getDataCloudIp());
        apis.add(getConnectStatu());
        apis.add(getSDkIp());
        mQueryDisposable = Observable.merge(apis, 5).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<DeviceInfoActivity.InfoType>() {

                    BLProgressDialog progressDialog;

                    InfoResult       result = new InfoResult();

                    @Override
                    protected void onStart() {
                        super.onStart();
                        progressDialog = BLProgressDialog.createDialog(DeviceInfoActivity.this);
                        progressDialog.show();
                        result.setDeviceCloud(getString(R.string.str_common_loading));
                        result.setFireWare(getString(R.string.str_common_loading));
                        result.setConectStastus(getString(R.string.str_common_loading));
                        result.setDataCloud(getString(R.string.str_common_loading));
                        result.setSdkip(getString(R.string.str_common_loading));
                        showInfoResult(result);
                        mIsQuery = true;
                    }

                    @Override
                    public void onNext(InfoType value) {
                        try {
                            switch (value.getType()) {
                                case DEVICE_CLOUD_TYPE:
                                    result.setDeviceCloud(value.getValue());
                                    if (!TextUtils.isEmpty(value.getIp())) {
                                        mCopyJson.put("接入云", value.getValue() + "&&" + value.getIp());
                                    } else {
                                        mCopyJson.put("接入云", getString(R.string.str_fail_tip));
                                    }
                                    break;
                                case DEVICE_STATUS:
                                    result.setConectStastus(value.getValue());
                                    break;
                                case FIREWARE_TYPE:
                                    result.setFireWare(value.getValue());
                                    break;
                                case DATA_CLOUD_TYPE:
                                    result.setDataCloud(value.getValue());
                                    if (!TextUtils.isEmpty(value.getIp())) {
                                        mCopyJson.put("数据云", value.getValue() + "&&" + value.getIp());
                                    } else {
                                        mCopyJson.put("数据云", getString(R.string.str_fail_tip));
                                    }
                                    break;
                                case SDK_TYPE:
                                    result.setSdkip(value.getValue());
                                    if (!TextUtils.isEmpty(value.getIp())) {
                                        mCopyJson.put("SDK", value.getValue() + "&&" + value.getIp());
                                    } else {
                                        mCopyJson.put("SDK", getString(R.string.str_fail_tip));
                                    }
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        progressDialog.dismiss();
                        showInfoResult(result);
                        mIsQuery = false;
                    }
                });

    }

    /**
     * Writes all five rows together; it is called with the loading text in onStart and with the
     * final values in onComplete.
     */
    private void showInfoResult(InfoResult result) {
        mDeviceCloud.setText(result.getDeviceCloud());
        mTvFirmware.setText(result.getFireWare());
        mConnectStatus.setText(result.getConectStastus());
        mDataCloud.setText(result.getDataCloud());
        mDeviceSdk.setText(result.getSdkip());
    }

    private Observable<InfoType> getDeviceCloudiP() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {
            @Override
            public void subscribe(ObservableEmitter<InfoType> e) {
                String host;
                // Device types strictly between 20000 and 30000 are folded down; for example,
                // 20123 becomes 123, while 20000 and 30000 stay unchanged. The number then
                // prefixes each host, as in "123" + DEVICE_MAIN_CLOUD_IP.
                int deviceType = mDeviceInfo.getDeviceType();
                if (deviceType > 20000 && deviceType < 30000) {
                    deviceType -= 20000;
                }
                host = deviceType + DEVICE_MAIN_CLOUD_IP;
                String host2 = deviceType + DEVICE_CLOUD_IP;
                InfoType result = new InfoType();
                result.setType(DEVICE_CLOUD_TYPE);

                // The main and backup hosts are resolved one after the other inside this single
                // lookup.
                InfoType main = getCountry(host,DEVICE_CLOUD_TYPE);
                InfoType backup = getCountry(host2,DEVICE_CLOUD_TYPE);
                // getCountry reports failure only through the failure text, so outcomes are
                // detected by comparing against it. If both fail, the result is the failure text
                // with no ip. If main succeeds, the result is main's country with ip "M||", plus
                // the backup ip when backup also succeeds, giving "M||B". If only backup succeeds,
                // the result is backup's country with ip "||B".
                if (main.getValue().equals(getString(R.string.str_fail_tip))
                        && backup.getValue().equals(getString(R.string.str_fail_tip))) {
                    result.setValue(getString(R.string.str_fail_tip));
                } else if (!main.getValue().equals(getString(R.string.str_fail_tip))) {
                    result.setValue(main.getValue());
                    result.setIp(main.getIp() + "||");
                    if (!backup.getValue().equals(getString(R.string.str_fail_tip))) {
                        if (!TextUtils.isEmpty(result.getIp())) {
                            result.setIp(result.getIp() + backup.getIp());
                        } else {
                            result.setValue(backup.getValue());
                            result.setIp("||" + backup.getIp());
                        }

                    }
                } else {
                    result.setValue(backup.getValue());
                    result.setIp("||" + backup.getIp());
                }
                e.onNext(result);
                e.onComplete();
            }
        });
    }

    /**
     * 获取数据云
     */
    private Observable<InfoType> getDataCloudIp() {

        return Observable.create(new ObservableOnSubscribe<InfoType>() {
            @Override
            public void subscribe(ObservableEmitter<InfoType> e) {
                // The host is the SDK license id concatenated with the data-cloud suffix, and the
                // single lookup result is passed through unchanged.
                String host =  BLLet.getLicenseId()+DATA_CLOUD_IP;
                e.onNext (getCountry(host, DATA_CLOUD_TYPE));
                e.onComplete();
            }
        });
    }

    /**
     * 获取SDK链接地址
     */
    private Observable<InfoType> getSDkIp() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {
            @Override
            public void subscribe(ObservableEmitter<InfoType> e) {
                int deviceType = mDeviceInfo.getDeviceType();
                // Folds the device type the same way as the device-cloud lookup, so both derive
                // the same host prefix.
                if (deviceType > 20000 && deviceType < 30000) {
                    deviceType -= 20000;
                }
                String host = deviceType + DEVICE_SDK_IP;
                e.onNext(getCountry(host, SDK_TYPE));
                e.onComplete();
            }
        });
    }
    /**
     * 获取固件版本
     */
    private Observable<InfoType> getFireWare() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {
            @Override
            public void subscribe(ObservableEmitter<InfoType> e) {
                InfoType result = new InfoType();
                result.setType(FIREWARE_TYPE);
                // A device without a pdid is queried by its DID. A sub-device is queried through
                // its parent pdid together with its own DID. An error code of 0 counts as success;
                // a null result or any other code gives the failure text, which makes the row
                // retryable.
                if (TextUtils.isEmpty(mDeviceInfo.getPdid())) {//查询设备固件版本
                    BLFirmwareVersionResult versionResult = BLLet.Controller.queryFirmwareVersion(mDeviceInfo.getDid());
                    if (versionResult != null && versionResult.getError() == 0) {
                        result.setValue( versionResult.getVersion());
                    } else {
                        result.setValue( getString(R.string.str_fail_tip));
                    }
                } else {//查询子设备固件版本
                    BLFirmwareVersionResult fireWareRet = BLLet.Controller.devSubDevVersion(mDeviceInfo.getPdid(),
                            mDeviceInfo.getDid(), null);

                    if (fireWareRet != null && fireWareRet.getError() == 0) {
                        result.setValue( fireWareRet.getVersion());
                    } else {
                        result.setValue( getString(R.string.str_fail_tip));
                    }
                }
                e.onNext(result);
                e.onComplete();
            }
        });
    }

    /**
     * 获取连接状态
     */
    private Observable<InfoType> getConnectStatu() {
        return Observable.create(new ObservableOnSubscribe<InfoType>() {
            @Override
            public void subscribe(ObservableEmitter<InfoType> e) {
                String connectStatus ;
                InfoType result = new InfoType();
                result.setType(DEVICE_STATUS);
                // Codes 1, 2 and 3 map to their status strings; any other code gives the failure
                // text, which makes the row retryable.
                int status = BLLet.Controller.queryDeviceState(mDeviceInfo.getDid());
                switch (status) {
                    case 1:
                        connectStatus = getString(R.string.str_local_online);
                        break;
                    case 2:
                        connectStatus =getString(R.string.str_main_device_online_remote);
                        break;
                    case 3:
                        connectStatus = getString(R.string.str_main_device_offline);
                        break;
                    default:
                        connectStatus  = getString(R.string.str_fail_tip);
                        break;
                }
                result.setValue(connectStatus);
                e.onNext(result);
                e.onComplete();
            }
        });

    }
}
