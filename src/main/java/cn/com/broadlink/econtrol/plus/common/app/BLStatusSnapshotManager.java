/*
 * Keeps a status snapshot for each device in a family's device list and publishes changed
 * snapshots on the default EventBus. updateFamilyDevList installs the device set and starts a
 * 3-second RxJava timer. While startQuery has set the flag, each tick refreshes sub-device states
 * from gateways and then submits one QueryStatusRunnable per device to a thread pool. Each
 * runnable works out an online state and may fetch interface values through the device script. It
 * turns those values into readable text using the category config loaded in init, and posts the
 * snapshot only when its JSON differs from the cached one. init must run first, because assets and
 * resource strings are read through the Context it stores.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLCategoryParamConfigInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInftsValueInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLDevStringsInfo;
import cn.com.broadlink.econtrol.plus.data.MessageDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.websocket.WBMessageHandler;
import cn.com.broadlink.econtrol.plus.websocket.WebSocketClientFactory;
import cn.com.broadlink.econtrol.plus.websocket.WebSocketService;
import cn.com.broadlink.econtrol.plus.websocket.data.DataDeviceListStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataPushStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.ServerUrlInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.WBBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class BLStatusSnapshotManager {
    private static final String TAG                     = BLStatusSnapshotManager.class.getSimpleName();

    /**
     * Period of the polling timer in milliseconds; the first tick fires with no delay.
     */
    private static final int    INTERVAL_TIME           = 3000;

    /**
     * Asset read in init and parsed as a JSON array of BLCategoryParamConfigInfo into
     * mCategoryList.
     */
    private static final String CATEGORY_STATUS_CONFIG_FILE      = "config_category_status.json";

    /**
     * Stored by init and used for assets, resources and SDK helpers; every method that reads
     * strings or assets needs it to be non-null.
     */
    private Context             mContext;

    /**
     * Volatile static so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile BLStatusSnapshotManager mInstance  = null;

    /**
     * Last snapshot per did. deviceStatusChange compares each new snapshot against it so that
     * unchanged states are not posted again. It is concurrent because pool threads write to it.
     */
    private ConcurrentHashMap<String, MessageDeviceStatusInfo> mCacheMessageMap = new ConcurrentHashMap<String, MessageDeviceStatusInfo>();
    /**
     * Sub-device entries keyed by did, filled from gateway sub-device lists on each tick and read
     * by QueryStatusRunnable for devices that have a pdid; entries are overwritten here, never
     * removed.
     */
    private ConcurrentHashMap<String, BLDNADevice>             mCacheSubDevStateMap = new ConcurrentHashMap<String, BLDNADevice>();
    /**
     * Only replaced in updateFamilyDevList, after the timer has been disposed. A tick still
     * running keeps iterating the previous set.
     */
    private volatile Set<BLDeviceInfo>                         mDeviceSet = new HashSet<>();
    /**
     * Subscription of the polling timer; null or disposed means no timer is running.
     */
    private Disposable                                         mDisposable;

    /**
     * Checked on every tick: when false the timer keeps running, but its ticks do no work.
     */
    private boolean                                            queryFlag  = false;

    //查询设备状态的线程池
    private ExecutorService                                    mCachedThreadPool = Executors.newFixedThreadPool(50);

    //品类状态参数配置，按 srvs 或 pids 匹配设备
    private List<BLCategoryParamConfigInfo>                    mCategoryList;
    private List<String>                                       mSDKQueryDevList  = new ArrayList<>();
    private List<String>                                       mIgnoreKey        = Arrays.asList("datatype","online","state","updateTime","timestamp","did","pid","scenarioswitch_1","scenarioswitch_2", "scenarioswitch_3","scenarioswitch_4","scenarioswitch_5","scenarioswitch_6");

    private BLStatusSnapshotManager() {

    }

    /**
     * Double-checked locking. The unlocked null test skips the lock after the first call, and the
     * second test inside the lock stops two threads from both creating an instance.
     */
    public static BLStatusSnapshotManager getInstance() {
        if (mInstance == null) {
            synchronized (BLStatusSnapshotManager.class) {
                if (mInstance == null) {
                    mInstance = new BLStatusSnapshotManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * If the asset is missing or empty, mCategoryList stays null. getCategoryInfo then returns
     * null for every device, so no interface status is fetched or described.
     */
    public void init(Context context) {
        this.mContext = context;
        String str = BLFileUtils.readAssetsFile(context, CATEGORY_STATUS_CONFIG_FILE);
        if (!TextUtils.isEmpty(str)) {
            mCategoryList = JSON.parseArray(str, BLCategoryParamConfigInfo.class);
        }
    }

    /**
     * The timer is stopped before the set is swapped, so no tick starts against the new set until
     * it is fully installed. A null or empty list leaves the timer stopped and keeps the previous
     * set.
     */
    public void updateFamilyDevList(List<BLDeviceInfo> devices) {
        stopQueryDeviceStatusTimer();
        if (devices != null && !devices.isEmpty()) {
            // Copying into a HashSet collapses devices that are equal by BLDeviceInfo.equals and
            // hashCode.
            mDeviceSet = new HashSet<>(devices);
            startQueryDeviceStatusTimer();
        }
    }

    public MessageDeviceStatusInfo getCacheStatusMessage(String did) {
        return mCacheMessageMap.get(did);
    }

    /**
     * Builds a snapshot from a control result the caller already holds, starting at state 1.
     * queryStatus then sets state 2 on success or 3 on status -3. Nothing is cached or posted when
     * devData is null or no category matches the device.
     */
    public void setCacheStatusMessage(BLDeviceInfo deviceInfo, BLStdControlResult devData) {
        if (devData != null) {
            MessageDeviceStatusInfo statusInfo = new MessageDeviceStatusInfo();
            statusInfo.setDeviceId(deviceInfo.getDid());
            statusInfo.setDeviceState(1);
            BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(deviceInfo.getDid());
            BLCategoryParamConfigInfo categoryInfo = getCategoryInfo(deviceInfo, devProfileInfo);
            if (categoryInfo != null) {
                queryStatus(deviceInfo, devData, statusInfo, categoryInfo, devProfileInfo);
                postDevStatus(deviceInfo, statusInfo);
            }
        }
    }

    /**
     * 开始 定时去查询设备状态
     */
    public void startQuery() {
        // Only the flag changes here; queries run only once updateFamilyDevList has also started
        // the timer.
        queryFlag = true;
    }

    /**
     * 停止 定时查询
     */
    public void stopQuery() {
        queryFlag = false;
    }

    /**
     * Stops only the timer; the thread pool and caches stay, so a later updateFamilyDevList can
     * restart polling.
     */
    public void destroy() {
        stopQueryDeviceStatusTimer();
    }

    private String queryServerUrl() {
        try {
            BLDataBaseResult result = new WebSocketService(mContext).getWebSocketUrl().blockingFirst();
            if (null != result && result.succeed()) {
                if (null != result.getData()) {
                    ServerUrlInfo serverUrlInfo = JSON.parseObject(result.getData().toJSONString(), ServerUrlInfo.class);
                    if (null != serverUrlInfo && !serverUrlInfo.getUrl().isEmpty()) {
                        return serverUrlInfo.getUrl().get(0);
                    }
                }
            }
        } catch (Exception ex) {
            BLLog.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    private void createWebSocketClient() {
        String url = queryServerUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        WebSocketClientFactory.getInstance().createClient(url, new WebSocketClientFactory.OnWebSocketClientListener() {
            @Override
            public void onOpen() {
                WebSocketClientFactory.getInstance().sendSocketData(WBMessageHandler.sendInitData(), true);
            }

            @Override
            public void onMessage(WBBaseResult msgInfo) {
                if ("subresetk".equals(msgInfo.getMsgtype())) {
                    DataDeviceListStatusInfo deviceList = msgInfo.dataInfo(DataDeviceListStatusInfo.class);
                    if (deviceList != null) {
                        mSDKQueryDevList.clear();
                        for (DataDeviceStatusInfo deviceStatusInfo : deviceList.getDevList()) {
                            updateCacheStatus(deviceStatusInfo.getEndpointId(), deviceStatusInfo.getData());
                        }
                    }
                } else {
                    if ("push".equals(msgInfo.getMsgtype()) && "devpush".equals(msgInfo.getTopic())) {
                        DataPushStatusInfo pushStatusInfo = msgInfo.dataInfo(DataPushStatusInfo.class);
                        if (pushStatusInfo != null && pushStatusInfo.getData() != null) {
                            String data = BLEncryptUtils.Base64(pushStatusInfo.getData().getBytes());
                            updateCacheStatus(pushStatusInfo.getEndpointId(), JSON.parseObject(data));
                        }
                    }
                }
            }

            @Override
            public void onClose(int reason) {

            }
        });
    }

    private void updateCacheStatus(String DeviceId, JSONObject devStatus) {
        if (TextUtils.isEmpty(DeviceId)) {
            return;
        }

        Map<String, Object> filterStateMap = new HashMap<>();
        if (devStatus != null) {
            for (Map.Entry<String, Object> entry : devStatus.entrySet()) {
                if (mIgnoreKey.contains(entry.getKey())) {
                    continue;
                }
                filterStateMap.put(entry.getKey(), entry.getValue());
            }
        } else {
            mSDKQueryDevList.add(DeviceId);
        }
    }

    /**
     * A new subscription is made only when none is live, so calling this while a timer runs does
     * not add a second one. Observable.interval emits at 0 ms and then every 3000 ms on RxJava's
     * computation scheduler, so ticks run off the main thread.
     */
    private void startQueryDeviceStatusTimer() {
        if (null == mDisposable || mDisposable.isDisposed()) {
            mDisposable = Observable.interval(0, INTERVAL_TIME, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    if (queryFlag) {
                        BLLog.i(TAG, "设备状态-定时器 触发，周期3s");
                        // Gateway data is refreshed synchronously before dispatch, so the
                        // runnables started on this tick read this tick's sub-device states.
                        updateSubDeviceStateMap();
                        queryDeviceStatus();
                    }
                };
            });
        }
    }

    /**
     * The field is nulled after disposing so that startQueryDeviceStatusTimer sees no timer and
     * can create a new one.
     */
    private void stopQueryDeviceStatusTimer() {
        if (null != mDisposable && !mDisposable.isDisposed()) {
            BLLog.i(TAG, "定时器 Stop");
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    /**
     * Runs on the timer thread and makes one SDK call per gateway, meaning each device whose pid
     * isGetway accepts. A slow gateway therefore delays the device queries of the same tick.
     */
    private void updateSubDeviceStateMap() {
        for (BLDeviceInfo gatewayDeviceInfo : mDeviceSet) {
            if (BLDevSrvConstans.isGetway(gatewayDeviceInfo.getPid())) {
                BLSubDevListResult result = BLDeviceManager.getInstance(mContext).queryGetSubDevList(gatewayDeviceInfo.getDid());
                // A failed or empty result leaves that gateway's earlier sub-device entries in the
                // map unchanged.
                if (result != null && result.succeed() && result.getData() != null) {
                    List<BLDNADevice> list = result.getData().getList();
                    for (BLDNADevice BLDNADevice : list) {
                        mCacheSubDevStateMap.put(BLDNADevice.getDid(), BLDNADevice);
                    }
                }
            }
        }
        BLLog.i(TAG, JSON.toJSONString(mCacheSubDevStateMap));
    }

    /**
     * Ticks do not wait for earlier runnables, so queries for the same device can overlap. With
     * more devices than the 50 pool threads, the extra tasks wait in the pool's queue.
     */
    private void queryDeviceStatus() {
        for (BLDeviceInfo deviceInfo : mDeviceSet) {
            // Devices with any of these four pids are skipped, so no snapshot is built for them
            // here.
            if ("0000000000000000000000008d270000".equals(deviceInfo.getPid())
                || "00000000000000000000000045500000".equals(deviceInfo.getPid())
                || "00000000000000000000000021270000".equals(deviceInfo.getPid())
                || "00000000000000000000000001a50000".equals(deviceInfo.getPid())) {
                continue;
            }
            mCachedThreadPool.execute(new QueryStatusRunnable(deviceInfo));
        }
    }

    /**
     * Returns the first config entry, in file order, whose srvs list contains the category derived
     * from the profile's srvs, or whose pids list contains the device pid. It returns null when
     * the profile or the config is missing, or when nothing matches.
     */
    private BLCategoryParamConfigInfo getCategoryInfo(BLDeviceInfo deviceInfo, BLDevProfileInfo devProfileInfo) {

        BLCategoryParamConfigInfo tempCategory = null;

        if (devProfileInfo != null && mCategoryList != null) {
            for (BLCategoryParamConfigInfo item : mCategoryList) {
                if (item.getSrvs().contains(BLDevSrvConstans.getDevCategory(devProfileInfo.getSrvs())) || item.getPids().contains(deviceInfo.getPid())) {
                    return item;
                }
            }
        }
        return tempCategory;
    }

    /**
     * Only two outcomes change statusInfo. Success stores the data, sets state 2 and builds the
     * description. Status -3 stores an empty BLStdData, sets state 3 and the offline text. Any
     * other failure leaves statusInfo exactly as the caller built it.
     */
    private void queryStatus(BLDeviceInfo deviceInfo, BLStdControlResult devData, MessageDeviceStatusInfo statusInfo, BLCategoryParamConfigInfo categoryInfo, BLDevProfileInfo devProfileInfo) {
        if (devData != null) {
            if (devData.succeed()) {
                statusInfo.setDeviceStatus(devData.getData());
                statusInfo.setDeviceState(2);
                deviceStatusDesc(deviceInfo, statusInfo, categoryInfo, devProfileInfo);
            } else if (devData.getStatus() == -3) {
                statusInfo.setDeviceStatus(new BLStdData());
                statusInfo.setDeviceState(3);
                statusInfo.setDescription(getResString(R.string.str_main_device_offline));
            }
        }
    }

    /**
     * The cache is updated whenever the snapshot differs, but the event is posted only if
     * deviceStatus is set. A snapshot without status data is stored but not posted, and a later
     * snapshot equal to it is not posted either.
     */
    private void postDevStatus(BLDeviceInfo deviceInfo, MessageDeviceStatusInfo statusInfo) {
        if (deviceStatusChange(deviceInfo.getDid(), statusInfo)) {
            mCacheMessageMap.put(deviceInfo.getDid(), statusInfo);
            if (statusInfo.getDeviceStatus() != null) {
                BLLog.i(TAG, "post>: " + JSON.toJSONString(statusInfo));
                EventBus.getDefault().post(statusInfo);
            }
        }
    }

    /**
     * A non-static inner class so it can reach the singleton's caches and helpers; each instance
     * queries one device once.
     */
    class QueryStatusRunnable implements Runnable {

        private BLDeviceInfo deviceInfo;

        public QueryStatusRunnable(BLDeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            MessageDeviceStatusInfo statusInfo = new MessageDeviceStatusInfo();
            statusInfo.setDeviceId(deviceInfo.getDid());
            int deviceState;

            // A device without a pdid is queried directly: its local state first, and its remote
            // state only when the local query returns 0.
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                deviceState = BLLet.Controller.queryDeviceState(deviceInfo.getDid());
                if (0 == deviceState) {
                    deviceState = BLLet.Controller.queryDeviceRemoteState(deviceInfo.getDid());
                }
            } else {
                // A device with a pdid uses the state cached from its gateway's sub-device list.
                // Without such an entry, the state of the parent pdid is used instead.
                BLDNADevice BLDNADevice = mCacheSubDevStateMap.get(deviceInfo.getDid());
                if (BLDNADevice != null) {
                    deviceState = BLDNADevice.getState();
                } else {
                    deviceState = BLLet.Controller.queryDeviceState(deviceInfo.getPdid());
                }
            }
            // States 1 and 2 get the online text, 3 the offline text, and any other value, 0
            // included, the init text.
            if (3 == deviceState) {
                statusInfo.setDescription(getResString(R.string.str_main_device_offline));
            } else if (1 == deviceState || 2 == deviceState) {
                statusInfo.setDescription(getResString(R.string.str_main_device_online));
            } else {
                statusInfo.setDescription(getResString(R.string.str_device_status_init));
            }
            statusInfo.setDeviceState(deviceState);

            // Interface values are fetched only for online devices whose script file exists at the
            // path BLStorageUtils gives for the pid. Otherwise the snapshot carries an empty
            // BLStdData, so it can still be posted with the plain online or offline text.
            if ((1 == deviceState || 2 == deviceState) && new File(BLStorageUtils.getScriptAbsolutePath(deviceInfo.getPid())).exists()) {
                BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(deviceInfo.getDid());
                BLCategoryParamConfigInfo categoryInfo = getCategoryInfo(deviceInfo, devProfileInfo);
                // With no matching category, or when dnaCtrl returns null, nothing is posted for
                // this device on this tick.
                if (categoryInfo != null) {
                    BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus();
                    // A sub-device is controlled through its parent: did becomes the pdid and the
                    // sub-device's own did is passed as the endpoint. A direct device uses its own
                    // did and no endpoint.
                    String did = (TextUtils.isEmpty(deviceInfo.getPdid())) ? deviceInfo.getDid() : deviceInfo.getPdid();
                    String endpoint = (TextUtils.isEmpty(deviceInfo.getPdid())) ? null : deviceInfo.getDid();
                    BLStdControlResult devData = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), did, endpoint, controlParam);
                    if (devData != null) {
                        queryStatus(deviceInfo, devData, statusInfo, categoryInfo, devProfileInfo);
                        postDevStatus(deviceInfo, statusInfo);
                    }
                }
            } else {
                statusInfo.setDeviceStatus(new BLStdData());
                postDevStatus(deviceInfo, statusInfo);
            }
        }
    }

    /**
     * Compares the fastjson serialisations while ignoring case, so a change in any serialised
     * field, description included, counts as a change. A did with no cached entry counts as
     * changed; a null snapshot does not.
     */
    private boolean deviceStatusChange(String did, MessageDeviceStatusInfo statusInfo) {
        if (statusInfo == null) {
            return false;
        }

        MessageDeviceStatusInfo cache = mCacheMessageMap.get(did);
        if (cache == null) {
            return true;
        }
        String cacheJson = JSON.toJSONString(cache);
        String messageJson = JSON.toJSONString(statusInfo);
        return !cacheJson.equalsIgnoreCase(messageJson);
    }

    /**
     * Parses the category params as a JSON object mapping a name to an array of interface keys.
     * The power entry is handled first: keys after index 0 are extra switches, and key 0 is the
     * main switch, read only when no extra switch produced text.
     */
    private void deviceStatusDesc(BLDeviceInfo devInfo, MessageDeviceStatusInfo statusInfo, BLCategoryParamConfigInfo categoryInfo, BLDevProfileInfo devProfileInfo) {

        List<String> pwrList = new ArrayList<>();
        StringBuilder description = new StringBuilder();
        BLDevStringsInfo stringsInfo = stringsInfoByPid(devInfo.getPid());

        String paramString = categoryInfo.getParams();
        if (!TextUtils.isEmpty(paramString) && stringsInfo != null) {
            Map<String, String[]> paramSet = JSONObject.parseObject(paramString, new TypeReference<Map<String, String[]>>() {});
            String[] power = paramSet.get("power");
            boolean signal = false;
            //[intf1,intf2,intf3]
            if (null != power) {
                // Example: power [pwr, pwr1, pwr2] with pwr1=1 and pwr2=0 gives the switch_on
                // text, a |, then the switch_off text, with pwrList [pwr1, pwr2]; pwr itself is
                // then not read.
                if (power.length > 1) {
                    for (int i = 1; i < power.length; i++) {
                        Object value = BLDevCtrDataUtils.checkOutItfValue(statusInfo.getDeviceStatus(), power[i]);
                        if (value != null) {
                            if (TextUtils.isEmpty(description.toString())) {
                                // Values are cast to Integer, so power interfaces are expected to
                                // hold integers; any non-zero value reads as on.
                                description.append((Integer) value != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                            } else {
                                description.append("|");
                                description.append((Integer) value != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                            }
                            pwrList.add(power[i]);
                        }
                    }
                }
                // The main switch is read only if no extra switch gave text. When it is 0, signal
                // becomes true and the other parameters are skipped, so a switched-off device
                // shows only the off text.
                if (TextUtils.isEmpty(description.toString())) {
                    Object value = BLDevCtrDataUtils.checkOutItfValue(statusInfo.getDeviceStatus(), power[0]);
                    if (value != null) {
                        pwrList.add(power[0]);
                        description.append((Integer) value != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                        signal = (Integer) value == 0 ? true : false;
                    }
                }
            }
            // Each other parameter key adds one segment when it has both a strings entry and a
            // value. How the value is shown depends on the first number in the in list of that
            // interface, taken from the profile's first suid.
            if (!signal) {
                for (Map.Entry<String, String[]> item : paramSet.entrySet()) {
                    if ("power".equals(item.getKey())) {
                        continue;
                    }
                    for (String itfsKey : item.getValue()) {
                        BLDevStringsInfo.InftsInfo stringsInftsInfo = stringsInfo.getIntfs().get(itfsKey);
                        Object value = BLDevCtrDataUtils.checkOutItfValue(statusInfo.getDeviceStatus(), itfsKey);
                        if (stringsInftsInfo != null && value != null) {
                            if (devProfileInfo.getSuids() != null) {
                                BLDevProfileInftsValueInfo profileValueInfo = devProfileInfo.getSuids().get(0).getIntfValue(itfsKey).get(0);
                                List<Integer> in = profileValueInfo.getIn();
                                // Type 1 maps the value through the strings inValues table, keyed
                                // by the value as text; for example, value 2 looks up key "2".
                                if (in.get(0) == 1) {
                                    String paramMap = stringsInftsInfo.getInValues().get(String.valueOf(value));
                                    if (TextUtils.isEmpty(description.toString())) {
                                        description.append(paramMap);
                                    } else {
                                        description.append("|");
                                        description.append(paramMap);
                                    }
                                } else if ((in.get(0) == 2 && in.size() == 5)) {
                                    if (TextUtils.isEmpty(description.toString())) {
                                        description.append((Integer) value * in.get(4));
                                        description.append(stringsInftsInfo.getUnit());
                                    } else {
                                        description.append("|");
                                        description.append((Integer) value * in.get(4));
                                        description.append(stringsInftsInfo.getUnit());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Reached when the category has no params or no strings info exists for the pid; the
            // snapshot then keeps the text the caller set.
            BLLog.e(TAG, devInfo.getName() + "  paramString: " + paramString + "  devStringsInfo: " + JSON.toJSONString(devInfo));
        }

        // An empty description keeps the text set earlier by the caller, and an empty pwrList
        // leaves that field unset.
        if (!TextUtils.isEmpty(description.toString())) {
            statusInfo.setDescription(description.toString());
        }
        if (!pwrList.isEmpty()) {
            statusInfo.setPwrParamList(pwrList);
        }
    }

    /**
     * Prefers the bundled asset strings/<pid>.strings.js. When that file is absent or empty,
     * BLStringsTools.parseStringsObject(pid) supplies the strings instead.
     */
    private BLDevStringsInfo stringsInfoByPid(String pid) {
        if (isFileExist(String.format("%s.strings.js", pid))) {
            String content = BLFileUtils.readAssetsFile(mContext, String.format("strings/%s.strings.js", pid));
            if (!TextUtils.isEmpty(content)) {
                return BLStringsTools.parseObject(content);
            }
        }
        return BLStringsTools.parseStringsObject(pid);
    }

    /**
     * Lists the strings asset folder on every call and matches names exactly. An IOException is
     * printed and treated as the file being absent.
     */
    private boolean isFileExist(String fileName) {
        AssetManager assetManager = mContext.getAssets();
        try {
            String[] names = assetManager.list("strings");
            if (names != null) {
                for (String s : names) {
                    if (s.equals(fileName))
                        return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs init to have stored a Context, since the id is resolved against its resources.
     */
    private String getResString(int id) {
        return mContext.getResources().getString(id);
    }
}
