/*
 * Runs a 5-second loop that keeps a WebSocket connection open for device status pushes and also
 * polls the online state of every listed endpoint. The endpoint list fetched by updateEndpointList
 * fills mBLEndpointMap, and that map drives the subscribe message, the state poll and the status
 * tasks queued on each tick. Pushed or subscribe-reset data goes into mStatusCacheMap through
 * updateCacheStatus, and polled states go into mOnlineCacheMap. postMessageEvent joins both with a
 * readable description into a MessageDeviceStatusInfo and posts it on EventBus only when it
 * differs from the last one posted for that device. init sets the context and creates the service
 * that the list fetch and the description helpers rely on, and destroy stops the loop and closes
 * the client.
 */
package cn.com.broadlink.econtrol.plus.websocket;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.MapUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLFileIOUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStringsTools;
import cn.com.broadlink.econtrol.plus.data.BLCategoryParamConfigInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLDevStringsInfo;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.data.MessageDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.websocket.data.BLEndpointInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataDeviceListStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataEndpointList;
import cn.com.broadlink.econtrol.plus.websocket.data.DataPushStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.ServerUrlInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.WBBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 作用：定时执行websocket、本地查询设备状态
 */
public class BLEndpointStatusManager {

    private static final String  TAG                     = "BLEndpointStatusHelper";
    /**
     * Asset file read once by initCategory; it holds the category configs that getCategoryInfo
     * searches and whose params updateMessageDesc uses to build descriptions.
     */
    private static final String  CATEGORY_STATUS_CONFIG_FILE = "config_category_status.json";
    private Context              mContext;

    private volatile static BLEndpointStatusManager mInstance = null;
    private static final int INTERVAL_TIME = 5000;  //定时间隔 ms
    private static final int PERIOD_PING = 20000;   //多少ms发一次ping
    private static final int PERIOD_QUERY_STATE = 30000; //多少ms查一次设备状态

    /**
     * Counters grow by INTERVAL_TIME per tick. mSendPingTime starts at 5000, so with an open
     * socket it reads 5000, 10000, 15000, 20000 on successive ticks and the ping goes out on the
     * fourth; it then restarts from 0 plus 5000, giving one ping every 20 s.
     */
    private int mSendPingTime = INTERVAL_TIME;        //默认不断开，规定时间发一次心跳
    /**
     * Starting at PERIOD_QUERY_STATE makes the very first tick run the state poll; after that it
     * climbs 5000, 10000 up to 30000, so the poll repeats every sixth tick, about every 30 s.
     */
    private int mQueryStateTime = PERIOD_QUERY_STATE; //首次进入，查询一次设备状态

    private Disposable mDisposable;
    private WebSocketService mWebSocketService;
    private String           webSocketUrl;          //webSocketUrl服务地址

    private List<BLCategoryParamConfigInfo> mCategoryList;
    private ConcurrentHashMap<String, MessageDeviceStatusInfo> mEventStatusCacheMap =new ConcurrentHashMap<>(); //推送消息缓存数据，获取上一次推送数据使用，比如：是否推送描述变化
    private ConcurrentHashMap<String, Map<String, Object>> mStatusCacheMap =new ConcurrentHashMap<>();  //状态数据缓存后面使用
    /**
     * postMessageEvent passes 2 as the fallback for an id missing here, and a stored 3 selects the
     * offline text.
     */
    private ConcurrentHashMap<String, Integer>               mOnlineCacheMap =new ConcurrentHashMap<>(); //在线数据缓存
    /**
     * Runs one QueryStatusRunnable per endpoint on every tick; at most 10 run at once and the rest
     * wait in the executor queue.
     */
    private ExecutorService mCachedThreadPool =Executors.newFixedThreadPool(10);                   //固定化线程池，执行查询
    /**
     * An id listed here makes QueryStatusRunnable read status through the SDK instead of relying
     * on pushes.
     */
    private List<String> mSDKQueryDevList =new CopyOnWriteArrayList<>();                       //记录websocket推送不存在的设备，需要使用sdk查询补充状态
    /**
     * Keyed by endpoint id and rebuilt on every successful updateEndpointList, so each loop over
     * it sees only the latest list.
     */
    private ConcurrentHashMap<String, BLEndpointInfo> mBLEndpointMap=new ConcurrentHashMap<>(); //全部设备列表
    /**
     * Keys dropped from pushed data before caching, so metadata such as timestamps never reaches
     * the status map or the description.
     */
    private List<String> mIgnoreKey = Arrays.asList("datatype", "online", "state", "updateTime", "timestamp", "did", "pid", "scenarioswitch_1", "scenarioswitch_2", "scenarioswitch_3", "scenarioswitch_4", "scenarioswitch_5", "scenarioswitch_6"); //过滤key

    /**
     * Set from init; when true, the next tick runs the state poll at once regardless of
     * mQueryStateTime, then clears it.
     */
    private boolean mSwitchFamily=false;

    private BLEndpointStatusManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock keeps two racing callers from both
     * constructing one.
     */
    public static BLEndpointStatusManager getInstance(){
        if(mInstance == null) {
            synchronized (BLEndpointStatusManager.class) {
                if (mInstance == null) {
                    mInstance = new BLEndpointStatusManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 外部接口：获取推送消息的缓存数据
     * @param did
     * @return
     */
    public MessageDeviceStatusInfo getCacheMessage(String did){
        // Returns the last event actually posted for the device, or null if none has been posted
        // yet.
        return mEventStatusCacheMap.get(did);
    }

    /**
     * 外部接口：获取设备状态数据缓存
     * @param did
     * @return
     */
    public Map<String, Object> getCacheStatus(String did){
        // Returns the filtered status map last stored for the device; after a push with no data
        // this is an empty map rather than null.
        return mStatusCacheMap.get(did);
    }

    public void init(Context context,boolean switchFamily){
        // Order matters: initCategory and the service need mContext, and updateEndpointList uses
        // mWebSocketService, so both are set first. Calling init again while the timer runs
        // refreshes the list and, with switchFamily true, forces a state poll on the next tick
        // without starting a second timer.
        BLLog.i(TAG, "定时器 init");
        mSwitchFamily=switchFamily;
        mContext =context;
        initCategory();
        mWebSocketService =new WebSocketService(mContext);
        updateEndpointList();
        if (mDisposable ==null || mDisposable.isDisposed()){
            BLLog.i(TAG, "定时器 Start");
            // Ticks start at once and then every 5 s on RxJava's default computation scheduler, so
            // each tick body, including the blocking URL lookup and the state poll, runs off the
            // main thread.
            mDisposable = Observable.interval(0, INTERVAL_TIME, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // A closed socket triggers a reconnect attempt on every tick, so a
                            // failed URL lookup or connection is retried 5 s later; the ping logic
                            // runs only while the socket is open.
                            if (!WebSocketClientFactory.getInstance().isOpen()) {
                                BLLog.i(TAG, "定时器 createWebSocketClient");
                                createWebSocketClient();
                            } else {
                                WebSocketClientFactory.getInstance().sendRetryData();//断线重连后需要补发数据
                                //一定时间发送ping包，保持长连接不被中间服务器断开
                                if (mSendPingTime >= PERIOD_PING) {
                                    WebSocketClientFactory.getInstance().sendSocketData(WBMessageHandler.sendPingData(), false);
                                    mSendPingTime =0;
                                }
                                mSendPingTime = mSendPingTime +INTERVAL_TIME;
                            }
                            if(mQueryStateTime >= PERIOD_QUERY_STATE || mSwitchFamily){
                                updateDeviceStateMap(); //子线程跑状态数据
                                mQueryStateTime=0;
                                mSwitchFamily=false;
                            }
                            // Incremented after the reset, so right after a poll the counter reads
                            // 5000, not 0.
                            mQueryStateTime = mQueryStateTime + INTERVAL_TIME;
                            // Runs on every tick whether or not the socket is open, queuing a
                            // status task for each endpoint.
                            notifyDeviceStatus();   //状态数据映射
                        }
                    });
        }
    }

    public void destroy(){
        // Acts only when the timer is running; caches, the endpoint map and the thread pool are
        // left as they are, so a later init reuses them.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            BLLog.e(TAG, "定时器 Stop");
            mDisposable.dispose();
            mDisposable = null;
            WebSocketClientFactory.getInstance().destroyClient();
        }
    }

    /**
     * 获取到websocket路径后，创建websocket长连接，并初始化连接，走发送初始化消息
     */
    private void createWebSocketClient() {
        // The URL is fetched only while none is stored; once set, it is reused for every
        // reconnect.
        if (TextUtils.isEmpty(webSocketUrl)) {
            webSocketUrl = queryServerUrl();
        }
        if (TextUtils.isEmpty(webSocketUrl)) {
            // Without a URL no client is created; the next tick tries the lookup again.
            return;
        }
        //1.初始化websocket路径及其相关事件监听
        WebSocketClientFactory.getInstance().createClient(webSocketUrl, new WebSocketClientFactory.OnWebSocketClientListener() {
            // The init request is sent with the same true flag used for the subscribe-reset
            // message, whereas pings pass false.
            @Override
            public void onOpen() {
                //2.websocket建立成功后立刻发送初始化请求
                WebSocketClientFactory.getInstance().sendSocketData(WBMessageHandler.sendInitData(),true);
            }

            @Override
            public void onMessage(WBBaseResult webResult) {
                // A subscribe-reset reply replaces the status of every device it lists; a devpush
                // message updates one device.
                if (WBConstants.MessageType.SUBSCIBE_RESET_RT.equals(webResult.getMsgtype())) {
                    //初始化返回结果
                    DataDeviceListStatusInfo dataDeviceListStatusInfo =
                            webResult.dataInfo(DataDeviceListStatusInfo.class);
                    if (dataDeviceListStatusInfo != null) {
                        // Clearing first means only devices that come back with null data in this
                        // reply are queued again for SDK queries.
                        mSDKQueryDevList.clear();
                        for(DataDeviceStatusInfo deviceStatusInfo : dataDeviceListStatusInfo.getDevList()){
                            updateCacheStatus(deviceStatusInfo.getEndpointId(),deviceStatusInfo.getData());
                        }
                    }
                } else if (WBConstants.MessageType.PUSH.equals(webResult.getMsgtype()) && WBConstants.Topic.PUSH_DEV.equals(webResult.getTopic())) {
                    //设备推送数据
                    DataPushStatusInfo pushStatusInfo =
                            webResult.dataInfo(DataPushStatusInfo.class);
                    if (pushStatusInfo != null && pushStatusInfo.getData() != null) {
                        // Push payloads arrive Base64 encoded; the decoded bytes are parsed as a
                        // JSON object before filtering in updateCacheStatus.
                        updateCacheStatus(pushStatusInfo.getEndpointId(),JSON.parseObject(new String(Base64.decode(pushStatusInfo.getData(), Base64.NO_WRAP))));
                    }
                }
            }

            // Nothing happens on close; the timer notices the closed socket through isOpen and
            // reconnects.
            @Override
            public void onClose(int code) {

            }

        });
    }

    /**
     *
     * @return 返回webSocketUrl地址
     */
    private String queryServerUrl(){
        try {
            // blockingFirst waits for the HTTP result on the calling thread, which here is the
            // timer thread.
            BLDataBaseResult result = mWebSocketService.getWebSocketUrl().blockingFirst();
            if (result != null && result.succeed() && result.getData() != null) {
                ServerUrlInfo serverUrlInfo = JSON.parseObject(result.getData().toJSONString(), ServerUrlInfo.class);
                if (serverUrlInfo != null && !serverUrlInfo.getUrl().isEmpty()) {
                    // Only the first URL of the returned list is used.
                    return serverUrlInfo.getUrl().get(0);
                }
            }
        }catch (Exception e){
            // Any network or parse failure is logged and turned into null, so the caller retries
            // on a later tick.
            BLLog.e(TAG,e.getMessage(),e);
        }
        return null;
    }

    /**
     * 更新列表 1.获取到终端列表后，进入设备页面需先调完一次全部数据，如果数据为空再用sdk查一次 2.记录终端类型，对终端属性进行过滤 3.调用定位推送全部状态信息，若无需要调用一次查询状态
     */
    public void updateEndpointList() {
        mWebSocketService.getEndpointInfoList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<BLDataBaseResult>() {
                    @Override
                    public void onNext(BLDataBaseResult response) {
                        // Callbacks run on the main thread; an unsuccessful or empty response
                        // leaves the previous map untouched.
                        if (response != null && response.succeed() && response.getData() != null) {
                            DataEndpointList dataEndpointList = JSON.parseObject(response.getData().toJSONString(), DataEndpointList.class);
                            if (dataEndpointList == null || dataEndpointList.getEndpoints() == null) {
                                return;
                            }
                            // The map is cleared only after the response has parsed, so a failed
                            // request keeps the old list.
                            mBLEndpointMap.clear();
                            for (BLEndpointInfo endpointInfo : dataEndpointList.getEndpoints()) {
                                // Cameras and one specific product id are left out of status
                                // tracking; they still reach updateToBLDeviceAndBLModule below,
                                // which receives the unfiltered list.
                                if ( !BLPidConstants.isCamera(endpointInfo.getProductId()) && !"00000000000000000000000001a50000".equals(endpointInfo.getProductId())) {
                                    mBLEndpointMap.put(endpointInfo.getEndpointId(), endpointInfo);
                                }
                            }
                            // The state poll makes SDK queries for each endpoint, so it runs on a
                            // new thread instead of the main thread.
                            updateDeviceStatueThread();
                            if (!mBLEndpointMap.isEmpty()) {
                                // The subscribe-reset message carries a copy of all tracked
                                // endpoints; its reply is handled in onMessage and seeds the
                                // status cache.
                                WebSocketClientFactory.getInstance().sendSocketData(WBMessageHandler.sendSubscribeDeviceResetMessage(new ArrayList<BLEndpointInfo>(mBLEndpointMap.values())),true);
                            }
                            updateToBLDeviceAndBLModule(dataEndpointList.getEndpoints());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void updateToBLDeviceAndBLModule(List<BLEndpointInfo> endpoints) {
        for(BLEndpointInfo endpointInfo:endpoints){
            // Only endpoints missing from the device cache whose endpoint id differs from their
            // v1moduleid are passed on as module info.
            if (BLDeviceManager.getInstance(mContext).queryDeivceFromCache(endpointInfo.getEndpointId()) == null && !endpointInfo.getEndpointId().equals(endpointInfo.getV1moduleid())){
                BLDeviceManager.getInstance(mContext).updateBLModuleInfo(endpointInfo);
            }
        }
    }

    /**
     * 初始化状态配置表
     */
    private void initCategory(){
        String categoryJson = BLFileUtils.readAssetsFile(mContext,CATEGORY_STATUS_CONFIG_FILE);
        // If the asset is missing or empty, mCategoryList stays null and getCategoryInfo returns
        // null, so descriptions keep the plain online text.
        if (!TextUtils.isEmpty(categoryJson)) {
            mCategoryList = JSON.parseArray(categoryJson,BLCategoryParamConfigInfo.class);
        }
    }

    //查找对应的状态表配置
    private BLCategoryParamConfigInfo getCategoryInfo(BLEndpointInfo endpointInfo, BLDevProfileInfo profileInfo){
        if (profileInfo!=null && mCategoryList!=null) {
            for (BLCategoryParamConfigInfo info : mCategoryList) {
                // The first config in file order wins, matching either the service category
                // derived from the profile or the product id.
                if (info.getSrvs().contains(BLDevSrvConstans.getDevCategory(profileInfo.getSrvs())) || info.getPids().contains(endpointInfo.getProductId()) ) {
                    return info;
                }
            }
        }
        return null;
    }

    //更新状态数据，缓存起来
    private void updateCacheStatus(String did,JSONObject data){
        // Data is stored under the id as given; an id absent from mBLEndpointMap is cached, but
        // the post below does nothing because postMessageEvent ignores null.
        if(TextUtils.isEmpty(did)){
            return;
        }
        // A new map is built each time, so the cached entry is replaced, not merged: keys missing
        // from this push disappear from the cache.
        Map<String, Object> updateStatusMap = new HashMap<>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if(mIgnoreKey.contains(entry.getKey())){
                    continue;
                }
                updateStatusMap.put(entry.getKey(), entry.getValue());
            }
        }else{
            // Null data means the server sent no state; ids of length 32 are queued for SDK
            // queries, and other ids are only cached as empty.
            if(did.length()==32){
                mSDKQueryDevList.add(did);
            }
        }
        mStatusCacheMap.put(did,updateStatusMap);
        // An empty map, from null data or from data holding only ignored keys, posts nothing here;
        // the per-tick task still posts for that device.
        if(!updateStatusMap.isEmpty()) {
            postMessageEvent(mBLEndpointMap.get(did));
        }
    }

    /**
     * 设置设备状态 加入缓存Map，防止频繁调用
     */
    private void updateDeviceStateMap() {
        // Results go into a local map first, then replace mOnlineCacheMap with putAll and retainAll.
        Map<String, Integer> updateStateMap = new HashMap<>();
        // Called from both the timer thread and updateDeviceStatueThread, so two polls may
        // overlap; each builds its own local map.
        for (Map.Entry<String, BLEndpointInfo> entry : mBLEndpointMap.entrySet()) {
            BLEndpointInfo endpointInfo = entry.getValue();
            if (TextUtils.isEmpty(endpointInfo.getGatewayId())) {
                // For an endpoint without a gateway the local state is asked first, and a result
                // of 0 falls back to the remote query.
                int deviceState = BLLet.Controller.queryDeviceState(endpointInfo.getEndpointId());
                if (deviceState == 0) {
                    deviceState = BLLet.Controller.queryDeviceRemoteState(endpointInfo.getEndpointId());
                }
                updateStateMap.put(endpointInfo.getEndpointId(), deviceState);
            } else {
                // Sub-devices take the state of their gateway, stored under the sub-device's own
                // id.
                if (!updateStateMap.containsKey(endpointInfo.getEndpointId())) {
                    int deviceState = BLLet.Controller.queryDeviceState(endpointInfo.getGatewayId());
                    if (deviceState == 0) {
                        deviceState = BLLet.Controller.queryDeviceRemoteState(endpointInfo.getGatewayId());
                    }
                    updateStateMap.put(endpointInfo.getEndpointId(), deviceState);
                }
            }
        }
        // putAll comes before retainAll so an endpoint that is still listed never lacks an entry;
        // states written by handlerControlResult are overwritten here on the next poll.
        mOnlineCacheMap.putAll(updateStateMap);
        // Removing keys absent from this poll drops endpoints that have left the list.
        mOnlineCacheMap.keySet().retainAll(updateStateMap.keySet());
    }

    /**
     * 线程执行数据更新
     */
    private void updateDeviceStatueThread() {
        // A fresh thread, not the pool, so this poll does not wait behind the queued status tasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateDeviceStateMap();
            }
        }).start();
    }

    //定时器执行查询动作，更新数据，发送状态推送
    private void notifyDeviceStatus(){
        for(Map.Entry<String, BLEndpointInfo> entry : mBLEndpointMap.entrySet()){
            BLEndpointInfo blEndpointInfo=entry.getValue();
            // Each tick submits one task per endpoint; a task ends by posting the device's event,
            // which postMessageEvent suppresses when nothing has changed.
            mCachedThreadPool.execute(new QueryStatusRunnable(blEndpointInfo));
        }
    }

    /**
     * 异步查询状态并推送事件
     */
    private class QueryStatusRunnable implements Runnable {

        /**
         * Endpoint object taken at submit time; a later list refresh does not replace it.
         */
        private BLEndpointInfo endpointInfo;

        public QueryStatusRunnable(BLEndpointInfo endpointInfo) {
            super();
            this.endpointInfo = endpointInfo;
        }

        @Override
        public void run() {
            // The SDK status query runs only when all of these hold: the id was reported without
            // data, the endpoint has no gateway, its cached state is not 3, and the product's
            // script file exists locally.
            if (mSDKQueryDevList.contains(endpointInfo.getEndpointId()) && TextUtils.isEmpty(endpointInfo.getGatewayId()) && MapUtils.get(mOnlineCacheMap,endpointInfo.getEndpointId(),0)!=3 &&
                    BLFileIOUtils.isFileExists(BLStorageUtils.getScriptAbsolutePath(endpointInfo.getProductId()))) {
                BLStdControlParam ctrlParam = BLDevCtrDataUtils.getDevStatus();
                // Inside this branch the gateway id is empty, so devId is the endpoint id and
                // subDevId is null.
                String devId = TextUtils.isEmpty(endpointInfo.getGatewayId()) ? endpointInfo.getEndpointId() : endpointInfo.getGatewayId();
                String subDevId = TextUtils.isEmpty(endpointInfo.getGatewayId()) ? null : endpointInfo.getEndpointId();
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(endpointInfo.getProductId(), devId, subDevId, ctrlParam);
                // Stores the result and posts, so the post right after finds nothing new and is
                // suppressed by postMessageEvent.
                handlerControlResult(endpointInfo, result);
            }
            postMessageEvent(endpointInfo);
        }
    }

    /**
     * 设备控制后更新数据调用postMessageEvent推送状态刷新页面
     * @param did
     * @param result
     */
    public void handlerControlResult(String did ,BLStdControlResult result){
        // Results for ids not in the current endpoint map are dropped without posting.
        BLEndpointInfo endpointInfo = mBLEndpointMap.get(did);
        if(endpointInfo!=null){
            handlerControlResult(endpointInfo, result);
        }
    }

    //更新状态数据
    public void handlerControlResult(BLEndpointInfo endpointInfo, BLStdControlResult result){
        // A null result changes no cache but still posts, which refreshes the description from the
        // current state.
        if (result != null) {
            if(result.succeed()){
                // A successful reply with params replaces the whole status map with the converted
                // key values, and these are not filtered by mIgnoreKey.
                if(result.getData().getParams() != null){
                    HashMap<String,Object> statusMap= BLDevCtrDataUtils.convertKeyValue(result.getData());
                    mStatusCacheMap.put(endpointInfo.getEndpointId(), statusMap);
                }
                // Any success marks the endpoint with state 2, which reads as online in
                // updateDeviceStatusDesc.
                mOnlineCacheMap.put(endpointInfo.getEndpointId(), 2);
            }else if(result.getStatus()==-3){
                // Status -3 marks it as state 3, shown as offline; other failures leave the state
                // as it was.
                mOnlineCacheMap.put(endpointInfo.getEndpointId(), 3);
            }
        }
        postMessageEvent(endpointInfo);
    }

    //更新描述
    private void updateMessageDesc(BLEndpointInfo endpointInfo,MessageDeviceStatusInfo deviceStatusInfo){
        // Without a matching category config the description stays the plain online text set by
        // the caller.
        BLDevProfileInfo mProfileInfo = BLProfileTools.queryProfileInfoByPid(endpointInfo.getProductId());
        BLCategoryParamConfigInfo categoryParamConfigInfo = getCategoryInfo(endpointInfo,mProfileInfo);
        if(categoryParamConfigInfo==null){
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        List<String> pwrParamList=new ArrayList<>();
        BLDevStringsInfo strDevStringsInfo = stringsInfoByPid(endpointInfo.getProductId());
        String paramString = categoryParamConfigInfo.getParams();
        Map<String,Object> statusMap= deviceStatusInfo.getStatusMap();
        // The config params are JSON mapping a group name to interface keys; the group named power
        // is rendered as on/off text, and all other groups come from the device strings and
        // profile.
        if (!TextUtils.isEmpty(paramString) && strDevStringsInfo != null && statusMap!=null) {
            Map<String, String[]> paramMap = JSONObject.parseObject(paramString, new TypeReference<Map<String, String[]>>() {
            });
            boolean states=false;
            String[] powerKeys = paramMap.get("power");
            if (powerKeys != null) {
                // With several power keys, those from index 1 on are rendered in order. Example:
                // keys [p0, p1, p2] and status {p1: 1, p2: 0} give on|off with pwrParamList [p1,
                // p2], and p0 is not read.
                if (powerKeys.length > 1) {   //电源开关
                    for (int i = 1; i < powerKeys.length; i++) {
                        Object key = statusMap.get(powerKeys[i]);
                        if (key != null) {
                            if (TextUtils.isEmpty(stringBuilder.toString())) {
                                stringBuilder.append((int) key != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                            } else {
                                stringBuilder.append("|").append((int) key != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                            }
                            pwrParamList.add(powerKeys[i]);
                        }
                    }
                }
                // Index 0 is used only when no later key produced text; if its value is 0 the
                // device counts as off and the other groups are skipped.
                if(TextUtils.isEmpty(stringBuilder.toString())) {
                    Object key = statusMap.get(powerKeys[0]);
                    if (key != null) {
                        pwrParamList.add(powerKeys[0]);
                        stringBuilder.append((int) key != 0 ? getResString(R.string.switch_on) : getResString(R.string.switch_off));
                        if ((int) key==0) {
                            states = true;
                        }
                    }
                }
            }

            //设备关闭时不再展示其他参数
            if(!states) {
                // Each remaining interface adds text only when it has a strings entry and a status
                // value and the profile has suids; the first element of the first suid's in-list
                // picks the format.
                for (Map.Entry<String, String[]> s : paramMap.entrySet()) {
                    if ("power".equals(s.getKey())) {
                        continue;
                    }
                    for (String intf : s.getValue()) {
                        BLDevStringsInfo.InftsInfo inftsInfo = strDevStringsInfo.getIntfs().get(intf);
                        Object key = statusMap.get(intf);
                        if (inftsInfo != null && key != null && mProfileInfo.getSuids() != null) {
                            List<Integer> valueList = mProfileInfo.getSuids().get(0).getIntfValue(intf).get(0).getIn();
                            // Format 1: the status value, as a string, is looked up in the
                            // interface's inValues table.
                            if (valueList.get(0) == 1) {
                                String value = inftsInfo.getInValues().get(String.valueOf(key));
                                if (TextUtils.isEmpty(stringBuilder.toString())) {
                                    stringBuilder.append(value);
                                } else {
                                    stringBuilder.append("|").append(value);
                                }
                            } else if (valueList.get(0) == 2 && valueList.size() == 5) {
                                // Format 2 with exactly five elements: the value is multiplied by
                                // the fifth element and followed by the unit, so status 25 with a
                                // fifth element of 2 gives 50 and the unit.
                                if (TextUtils.isEmpty(stringBuilder.toString())) {
                                    stringBuilder.append((int) key * valueList.get(4));
                                    stringBuilder.append(inftsInfo.getUnit());
                                } else {
                                    stringBuilder.append("|").append((int) key * valueList.get(4));
                                    stringBuilder.append(inftsInfo.getUnit());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            BLLog.w(TAG, endpointInfo.getFriendlyName() + "  paramString: " + paramString + "  pid: " + endpointInfo.getProductId());
        }
        // The built text replaces the online description only when it is non-empty, and
        // pwrParamList is set only when at least one power key was read.
        if(!TextUtils.isEmpty(stringBuilder.toString())) {
            deviceStatusInfo.setDescription(stringBuilder.toString());
        }
        if(!pwrParamList.isEmpty()) {
            deviceStatusInfo.setPwrParamList(pwrParamList);
        }
    }

    //更新描述
    private void updateDeviceStatusDesc(BLEndpointInfo endpointInfo,MessageDeviceStatusInfo deviceStatusInfo){
        // State 3 shows the offline text; states 1 and 2 show online and then try a detailed
        // description; any other value, including 0, shows the initial-status text.
        if(deviceStatusInfo.getDeviceState()==3){
            deviceStatusInfo.setDescription(getResString(R.string.str_main_device_offline));
        }else if(deviceStatusInfo.getDeviceState()==1 || deviceStatusInfo.getDeviceState()==2){
            deviceStatusInfo.setDescription(getResString(R.string.str_main_device_online));
            updateMessageDesc(endpointInfo,deviceStatusInfo);
        }else{
            deviceStatusInfo.setDescription(getResString(R.string.str_device_status_init));
        }
    }

    private String getResString(int id){
        return mContext.getResources().getString(id);
    }

    private BLDevStringsInfo stringsInfoByPid(String pid) {
        // A strings file bundled in the assets strings folder takes precedence; when it is absent
        // or empty, BLStringsTools.parseStringsObject resolves the strings by pid.
        if (isFileExist(String.format("%s.strings.js", pid))) {
            String stringsjson = BLFileUtils.readAssetsFile(mContext, String.format("strings/%s.strings.js", pid));
            if (!TextUtils.isEmpty(stringsjson)) {
                return BLStringsTools.parseObject(stringsjson);
            }
        }
        BLDevStringsInfo devStringsInfo = BLStringsTools.parseStringsObject(pid);
        return devStringsInfo;
    }

    private boolean isFileExist(String name) {
        boolean isExist = false;
        AssetManager an = mContext.getAssets();
        String[] files = null;
        try {
            // Only the strings folder is listed, so name must be a bare file name; a listing
            // failure is printed and treated as not found.
            files = an.list("strings");
            if (files != null) {
                for (String file : files) {
                    if (file.equals(name)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * 设备状态数据  推送用
     */
    private void postMessageEvent(BLEndpointInfo endpointInfo){
        // Null comes from lookups of ids not in mBLEndpointMap and is ignored.
        if(endpointInfo==null){
            return;
        }
        MessageDeviceStatusInfo deviceStatusInfo = new MessageDeviceStatusInfo();
        deviceStatusInfo.setDeviceId(endpointInfo.getEndpointId());
        // 2 is passed as the fallback for a device without a polled state.
        deviceStatusInfo.setDeviceState(MapUtils.get(mOnlineCacheMap,endpointInfo.getEndpointId(), 2));
        deviceStatusInfo.setStatusMap(mStatusCacheMap.get(endpointInfo.getEndpointId()));
        updateDeviceStatusDesc(endpointInfo,deviceStatusInfo);
        MessageDeviceStatusInfo lastPostData=mEventStatusCacheMap.get(endpointInfo.getEndpointId());
        // Change detection compares the JSON of the new event with the last posted one, ignoring
        // case; an identical event is neither cached nor posted, so the per-tick tasks do not
        // repeat unchanged events on EventBus.
        if(lastPostData==null || !JSON.toJSONString(lastPostData).equalsIgnoreCase(JSON.toJSONString(deviceStatusInfo))){
            //缓存数据
            mEventStatusCacheMap.put(endpointInfo.getEndpointId(),deviceStatusInfo);
            //消息上屏
            EventBus.getDefault().post(deviceStatusInfo);
            BLLog.d(TAG, "postMessageEvent: "+JSON.toJSONString(deviceStatusInfo));
        }
    }
}
