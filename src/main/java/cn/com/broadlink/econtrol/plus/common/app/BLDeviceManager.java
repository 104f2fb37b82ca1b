/*
 * Holds the current family's devices in a static cache, mirrors them into the local database
 * through ORMLite DAOs, and registers them with the BLLet controller SDK. switchFamily rebuilds
 * the cache from the family-device relation table. insterDevice, insterDeviceList, updateDevice
 * and updateBLModuleInfo add or refresh single entries. switchFamily, insterDevice and
 * insterDeviceList then pass devices to addToDevToNetWorkInit, which registers each one and locks
 * unlocked top-level devices on a background thread. Separate static maps record LAN scan hits
 * with timestamps, so getLoaclWifiDeviceList returns only recently seen devices. The class also
 * asks the server which devices to configure and pages through a gateway's sub-devices.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetConfigDevParam;
import cn.com.broadlink.econtrol.plus.http.data.GetConfigDevResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.websocket.data.BLEndpointInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.broadlink.sdk.result.controller.BLUpdateDeviceResult;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理类
 */
public class BLDeviceManager {
    /**
     * Maps a device id to the latest BLDNADevice seen by a LAN scan; it is static, so it is shared
     * across instances, and only destory clears it.
     */
    public static volatile HashMap<String, BLDNADevice> mLocalDeviceList = new HashMap<>();
    /**
     * Maps a device id to the time of its last scan hit; getLoaclWifiDeviceList compares this
     * against its 15-second window.
     */
    private static volatile HashMap<String, Long> mDevScanLastTime = new HashMap<>();
    /**
     * Maps a device id to the last time a scan reported it as newconfig; entries are never removed
     * here and only age out against the 15-second check.
     */
    private static volatile HashMap<String, Long> mDevNewConfigTime = new HashMap<>();

    private DatabaseHelper mDatabaseHelper;
    private Context mContext;
    private static BLDeviceManager mBLDeviceManager;

    /**
     * The current family's devices. switchFamily clears and refills this list, and other methods
     * append to it or edit entries in place, so callers holding getDevList's result see later
     * changes.
     */
    private static volatile List<BLDeviceInfo> mFamilyDevList = new ArrayList<>();


    /**
     * Lazily creates the single instance with the first context passed; later contexts are ignored
     * until destory resets it.
     */
    public static BLDeviceManager getInstance(Context context) {
        if (mBLDeviceManager == null) {
            mBLDeviceManager = new BLDeviceManager(context);
        }
        return mBLDeviceManager;
    }

    private BLDeviceManager(Context context) {
        mContext = context;
    }

    /**
     * 切换当前家庭
     *
     * @param familyid
     * @return
     */
    public List<BLDeviceInfo> switchFamily(String familyid) {
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
            // Clearing first also removes all devices from the SDK, so the previous family's
            // devices stop being controlled before the new list is loaded.
            clearUserDevDate();
            mFamilyDevList.addAll(dao.queryDeviceAllListByFamilyId(familyid));
            // Each cached device is registered through the BLDNADevice returned by its
            // cloneBLDNADevice.
            addDevListToEContolNetWorkLib();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return this.mFamilyDevList;
    }

    private void addDevListToEContolNetWorkLib() {
        if (this.mFamilyDevList != null) {
            for (int i = 0; i < this.mFamilyDevList.size(); i++) {
                addToDevToNetWorkInit(this.mFamilyDevList.get(i).cloneBLDNADevice());
            }
        }
    }

    /**
     * 清除当前设备列表
     */
    public void clearUserDevDate() {
        this.mFamilyDevList.clear();
        BLLet.Controller.removeAllDevice();
    }

    /**
     * 获取设备列表
     *
     * @return
     */
    public List<BLDeviceInfo> getDevList() {
        return this.mFamilyDevList;
    }

    /**
     * 从设备列表中查询设备
     *
     * @param did
     * @return
     */
    public BLDeviceInfo queryDeivceFromCache(String did) {
        // Scans linearly by did under this instance's lock; returns null for an empty did, a did
        // not in the current family, or entries that have no did.
        synchronized (this) {
            if (!TextUtils.isEmpty(did)) {
                for (int i = 0; i < this.mFamilyDevList.size(); i++) {
                    BLDeviceInfo blDeviceInfo = mFamilyDevList.get(i);
                    if (blDeviceInfo != null && blDeviceInfo.getDid() != null) {
                        if (blDeviceInfo.getDid().equals(did)) {
                            return blDeviceInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从数据库缓存中查询设备
     *
     * @param did
     * @return
     */
    public BLDeviceInfo queryDeivceFromDB(String did) {
        if (TextUtils.isEmpty(did)) {
            return null;
        } else {
            try {
                BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
                // queryForId looks up the row by its id and returns null when none exists; SQL
                // errors are logged and also give null.
                BLDeviceInfo deviceInfo = dao.queryForId(did);
                return deviceInfo;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 扫描到新的设备，用于保存新设备
     *
     * @param device
     */
    public synchronized void scanNewDevice(BLDNADevice device, boolean scanfromlan) {
        // Every hit refreshes the scan time and replaces the stored device, so the map holds the
        // newest object for each did.
        mDevScanLastTime.put(device.getDid(), System.currentTimeMillis());
        mLocalDeviceList.put(device.getDid(), device);

        // 记录局域网扫描到未绑定设备的ID和时间mDevNewConfigTime，长期收不到广播则超过时间不使用
        if (device.isNewconfig()) {
            // The newconfig time is only written here, never cleared; a device that stops
            // reporting newconfig loses the flag once 15 seconds pass.
            mDevNewConfigTime.put(device.getDid(), System.currentTimeMillis());
        }
    }

    /**
     * 更新设备
     *
     * @param device
     */
    public void updateDevice(BLDeviceInfo device) {
        try {
            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            // An unknown did is appended to the in-memory list, so updateDevice also adds devices
            // to the current family view.
            BLDeviceInfo deviceInfo = queryDeivceFromCache(device.getDid());
            if (deviceInfo == null) {
                deviceInfo = new BLDeviceInfo();
                mFamilyDevList.add(deviceInfo);
            }
            deviceInfo.setDid(device.getDid());
            deviceInfo.setPdid(device.getPdid());
            deviceInfo.setMac(device.getMac());
            deviceInfo.setDeviceType(device.getDeviceType());
            deviceInfo.setPid(device.getPid());
            deviceInfo.setKey(device.getKey());
            deviceInfo.setLock(device.isLock());
            deviceInfo.setName(device.getName());
            deviceInfo.setPassword(device.getPassword());
            deviceInfo.setSubDevice(device.getSubDevice());
            deviceInfo.setTerminalId(device.getTerminalId());
            deviceInfo.setExtend(device.getExtend());
            BLDeviceInfo queryForId = dao.queryForId(device.getDid());
            // The database is written only when no row exists for this did; an existing row keeps
            // its stored fields while the cached copy gets the new ones.
            if (queryForId == null) {
                dao.createOrUpdate(deviceInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     *  根据网关子设备信息更新模块信息和设备信息
     */
    public synchronized void updateBLModuleInfo(BLEndpointInfo endpoint) {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            BLModuleInfo blModuleInfo = dao.queryForId(endpoint.getV1moduleid());

            if (blModuleInfo != null) {
                // A module not yet of type T_DEVICE is rebound to the gateway and endpoint and
                // saved; a module already of that type is left as it is.
                if (blModuleInfo.getType() != BLModuleType.T_DEVICE) {
                    blModuleInfo.setDid(endpoint.getGatewayId());
                    blModuleInfo.setSubDevId(endpoint.getEndpointId());
                    blModuleInfo.setType(BLModuleType.T_DEVICE);
                    dao.createOrUpdate(blModuleInfo);
                }
            }
            {   // 更新设备信息表
                BLDeviceInfo deviceInfo = new BLDeviceInfo();
                // The endpoint is stored as a sub-device: its own id becomes the did and the
                // gateway id becomes the pdid, which makes addToDevToNetWorkInit skip locking it.
                deviceInfo.setDid(endpoint.getEndpointId());
                deviceInfo.setPdid(endpoint.getGatewayId());
                deviceInfo.setMac(endpoint.getMac());
                deviceInfo.setName(endpoint.getFriendlyName());
                deviceInfo.setPid(endpoint.getProductId());
                // Passing the current family id makes the family check in insterDeviceList pass
                // whenever a family is selected; updateDevice then persists the row if it is new.
                insterDeviceList(deviceInfo, HomePageActivity.mBlFamilyInfo != null ? HomePageActivity.mBlFamilyInfo.getFamilyId() : null);
                updateDevice(deviceInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入读取出来的设备
     *
     * @param deviceInfo
     * @param familyId
     */
    public void insterDeviceList(BLDeviceInfo deviceInfo, String familyId) {
        // Entries for any family other than the one held by HomePageActivity are ignored, so
        // nothing is cached or registered for them.
        if (HomePageActivity.mBlFamilyInfo != null && HomePageActivity.mBlFamilyInfo.getFamilyId().equals(familyId)) {
            BLDeviceInfo dbDeviceInfo = queryDeivceFromCache(deviceInfo.getDid());
            if (dbDeviceInfo == null) {
                dbDeviceInfo = new BLDeviceInfo();
                this.mFamilyDevList.add(dbDeviceInfo);
            }
            dbDeviceInfo.setDid(deviceInfo.getDid());
            dbDeviceInfo.setPdid(deviceInfo.getPdid());
            dbDeviceInfo.setTerminalId(deviceInfo.getTerminalId());
            dbDeviceInfo.setKey(deviceInfo.getKey());
            dbDeviceInfo.setLock(deviceInfo.isLock());
            dbDeviceInfo.setMac(deviceInfo.getMac());
            dbDeviceInfo.setName(deviceInfo.getName());
            dbDeviceInfo.setPassword(deviceInfo.getPassword());
            dbDeviceInfo.setDeviceType(deviceInfo.getDeviceType());
            dbDeviceInfo.setPid(deviceInfo.getPid());
            dbDeviceInfo.setExtend(deviceInfo.getExtend());
            // Only the cache and the SDK are updated here; no database row is written.
            addToDevToNetWorkInit(dbDeviceInfo.cloneBLDNADevice());
        }
    }
    /**
     * 插入设备到设备列表
     *
     * @param remoteDeviceInfo 远端查询出来的设备
     * @param familyid  家庭ID
     */
    public void insterDevice(BLDNADevice remoteDeviceInfo, String roomid, String familyid) {
        try {
            // Reuses the cached object for a known did, so references held elsewhere see the new
            // field values.
            BLDeviceInfo dbDeviceInfo = queryDeivceFromCache(remoteDeviceInfo.getDid());
            if (dbDeviceInfo == null) {
                dbDeviceInfo = new BLDeviceInfo();
                this.mFamilyDevList.add(dbDeviceInfo);
            }

            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            dbDeviceInfo.setDid(remoteDeviceInfo.getDid());
            dbDeviceInfo.setMac(remoteDeviceInfo.getMac());
            dbDeviceInfo.setDeviceType(remoteDeviceInfo.getType());
            dbDeviceInfo.setPid(remoteDeviceInfo.getPid());
            dbDeviceInfo.setKey(remoteDeviceInfo.getKey());
            dbDeviceInfo.setLock(remoteDeviceInfo.isLock());
            dbDeviceInfo.setName(remoteDeviceInfo.getName());
            dbDeviceInfo.setPassword(remoteDeviceInfo.getPassword());
            dbDeviceInfo.setTerminalId(remoteDeviceInfo.getId());
            dbDeviceInfo.setPdid(remoteDeviceInfo.getpDid());
            dbDeviceInfo.setExtend(remoteDeviceInfo.getExtend());
            // createOrUpdate writes the device row whether or not it already existed, unlike
            // updateDevice.
            dao.createOrUpdate(dbDeviceInfo);

            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            FamilyDeviceRelation relation = new FamilyDeviceRelation();
            relation.setDeviceInfo(dbDeviceInfo);
            relation.setRoomId(roomid);
            relation.setFamilyId(familyid);
            // Each call creates a new relation row linking the device to the room and family;
            // switchFamily later loads devices through this table by family id.
            familyDeviceRelationDao.create(relation);

            // Registers the remote object itself, not a clone of the cached entry.
            addToDevToNetWorkInit(remoteDeviceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void addToDevToNetWorkInit(BLDNADevice deviceInfo) {
        // Devices with no pid, and devices with the product id that BLDevStatusUtils queries
        // through EZOpenSDK, are kept out of the SDK controller.
        if (deviceInfo != null
                && deviceInfo.getPid() != null
                /*******************过滤萤石设备*******************/
                && !deviceInfo.getPid().equals("0000000000000000000000008d270000")) {
            BLLet.Controller.addDevice(deviceInfo);
            // Only top-level devices (empty pDid) that are not already locked get a lock request;
            // sub-devices are never locked here.
            if (TextUtils.isEmpty(deviceInfo.getpDid()) && !deviceInfo.isLock()) {
                lockDevice(deviceInfo.getDid(), deviceInfo.getName(), true, null);
            }
        }
    }

    interface CallBack {
        void result(boolean lockResult);
    }

    /**
     * 锁设备
     *
     * @param did
     * @param lock
     */
    private void lockDevice(final String did, final String name, final boolean lock, final CallBack listener) {
        // Runs the SDK update on a new thread, so callers, including those holding this object's
        // lock, do not wait on it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                BLUpdateDeviceResult result = BLLet.Controller.updateDeviceInfo(did, name, lock);
                if (result != null) {
                    BLLog.d("lockDevice", "lock result: " + JSON.toJSONString(result));
                }
                if (listener != null) {
                    // The listener receives true whenever the SDK call returns, whatever its
                    // result, so deleteDevice always goes on to remove the device.
                    listener.result(true);
                }
            }
        }).start();
    }

    public void boundDevToUser(final BLDNADevice deviceInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
    }

    /**
     * 获取局域网上的设备列表
     *
     * @return
     */
    public List<BLDNADevice> getLoaclWifiDeviceList() {
        // Builds a fresh list under the instance lock from devices scanned within the last 15000
        // ms. For example, a device scanned 10 s ago whose newconfig mark is 20 s old is returned
        // with newconfig false.
        synchronized (this) {
            List<BLDNADevice> list = new ArrayList<>();
            for (Map.Entry<String, BLDNADevice> stringBLDNADeviceEntry : mLocalDeviceList.entrySet()) {
                BLDNADevice blDNADevice = stringBLDNADeviceEntry.getValue();
                if (mDevScanLastTime.get(blDNADevice.getDid()) != null) {
                    long lastTime = mDevScanLastTime.get(blDNADevice.getDid());
                    if (System.currentTimeMillis() - lastTime < 1000 * 15) {
                        Long newConfigTime = mDevNewConfigTime.get(blDNADevice.getDid());
                        boolean newConfig = (newConfigTime != null && (System.currentTimeMillis() - newConfigTime < 1000 * 15));
                        // Sets the flag on the BLDNADevice stored in mLocalDeviceList, so the
                        // value changes for every holder of that object.
                        blDNADevice.setNewconfig(newConfig);
                        BLLog.d("LoaclWifiDevice", "did:" + blDNADevice.getDid() + "Newconfig:"  + blDNADevice.isNewconfig());
                        list.add(blDNADevice);
                    }
                }
            }
            return list;
        }
    }

    /**
     * 删除设备
     *
     * @param deviceInfo
     * @return
     */
    public synchronized void deleteDevice(final BLDeviceInfo deviceInfo) {
        try {
            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            // The row is deleted first; the cache entry is then removed by did, and remove does
            // nothing when the did was not cached.
            dao.deleteDevice(deviceInfo);

            BLDeviceInfo dbDeviceInfo = queryDeivceFromCache(deviceInfo.getDid());
            this.mFamilyDevList.remove(dbDeviceInfo);

            // 非子设备先解锁，再从SDK中移除
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                // For top-level devices, the unlock runs on a background thread and SDK removal
                // happens in its callback, so the device stays registered until the unlock call
                // returns.
                lockDevice(deviceInfo.getDid(), deviceInfo.getName(), false, new CallBack() {
                    @Override
                    public void result(boolean lockResult) {
                        BLLet.Controller.removeDevice(deviceInfo.getDid());
                    }
                });
            } else {
                BLLet.Controller.removeDevice(deviceInfo.getDid());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * App销毁，释放资源
     */
    public void destory() {
        // Nulling the singleton makes the next getInstance build a new manager; the static
        // scan-time maps are not cleared here.
        this.mFamilyDevList.clear();
        this.mLocalDeviceList.clear();
        mBLDeviceManager = null;
        releaseHelper();
    }

    private DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            // The helper is obtained lazily once and then reused; releaseHelper releases it once
            // per acquisition.
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    private void releaseHelper() {
        if (mDatabaseHelper != null) {
            // 释放数据库连接
            OpenHelperManager.releaseHelper();
            // Reset so that a later getHelper acquires a new helper.
            mDatabaseHelper = null;
        }
    }

    /**
     * 获取IFTTT类型设备
     */
    public List<BLDeviceInfo> iftttDevList() {
        List<BLDeviceInfo> devices = new ArrayList<>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            // Only top-level devices are checked, using the interface list of the profile's first
            // suid.
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {  // 非子设备
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profileInfo != null && BLDevSrvConstans.isIFTTTCategory(profileInfo.getSuids().get(0).getIntfsList())) {
                    devices.add(deviceInfo);
                }
            }
        }
        return devices;
    }


    /**
     * 获取遥控器类型设备
     */
    public List<BLDeviceInfo> rmDevList() {
        List<BLDeviceInfo> devices = new ArrayList<>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profileInfo != null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {
                    devices.add(deviceInfo);
                }
            }
        }
        return devices;

    }

    /**
     * 获取支持RF发送的遥控器类型设备
     */
    public List<BLDeviceInfo> rmRFDevList() {
        List<BLDeviceInfo> devices = new ArrayList<>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profileInfo != null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {
                    // RF support is decided by whether the first suid declares an rfsend
                    // interface.
                    List<String> intfsList = profileInfo.getSuids().get(0).getIntfsList();
                    if(intfsList.contains("rfsend")){
                        devices.add(deviceInfo);
                    }
                }
            }
        }
        return devices;

    }

    public List<String> queryAddFamilyDevList(List<String> addDids, List<String> addSdis) {
        RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
        // A timestamp failure, a request failure or a nonzero server error each yields null, so
        // callers must handle null.
        if (timestamp != null && timestamp.getError() == 0) {

            //  向服务器查询当前需要发送的配网设备清单
            GetConfigDevParam getConfigDevParam = new GetConfigDevParam();
            getConfigDevParam.setDids(addDids);
            getConfigDevParam.setSdids(addSdis);
            String jsonString = JSON.toJSONString(getConfigDevParam);
            // The body is the JSON AES-encrypted with the key returned alongside the timestamp, so
            // the timestamp request must succeed before the body can be built.
            byte[] request_body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), jsonString);
            // 签名：（请求json + 注册秘钥 + 时间戳 + 当前用户ID）md5
            UserHeadParam head_param = new UserHeadParam(timestamp.getTimestamp(),
                    BLEncryptUtils.MD5String(
                            jsonString + 
                                    "REG_KEY_PLACEHOLDER" +
                                    timestamp.getTimestamp() + 
                                    AppContents.getUserInfo().getUserId()));
            head_param.setLoginsession(AppContents.getUserInfo().getSession());
            head_param.setUserid(AppContents.getUserInfo().getUserId());

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            accessor.setToastError(false);
            GetConfigDevResult result = accessor.execute(BLApiUrls.Family.GET_CONFIG_DEVICE_LIST(),
                    head_param, request_body, GetConfigDevResult.class);
            if (result != null && result.getError() == 0) {
                return result.getConfigdev();
            }
        }
        return null;
    }

    /**
     * 分页查询网关下的全部子设备
     *
     * @param terminalId
     * @return
     */
    public BLSubDevListResult queryGetSubDevList(String terminalId) {
        // Fetches pages of 5 starting at index 0; this first result object is reused to collect
        // all later pages.
        BLSubDevListResult devSubDevListQuery = BLLet.Controller.devSubDevListQuery(terminalId, 0, 5);
        if (devSubDevListQuery != null && devSubDevListQuery.succeed()
                && devSubDevListQuery.getData() != null
                && devSubDevListQuery.getData().getList() != null
                && !devSubDevListQuery.getData().getList().isEmpty()) {
            int total = devSubDevListQuery.getData().getTotal();
            if (devSubDevListQuery.getData().getList().size() < total) {
                while (true) {
                    // The next offset is the count gathered so far. For example, with a total of
                    // 12 it fetches at 0, 5 and 10, and returns once the third page brings the
                    // list to 12.
                    int size = devSubDevListQuery.getData().getList().size();
                    BLSubDevListResult result = null;
                    // Each page gets up to three attempts; if all fail, result keeps the last one.
                    for (int i = 0; i < 3; i++) {
                        result = BLLet.Controller.devSubDevListQuery(terminalId, size, 5);
                        if (result != null && result.succeed()) {
                            break;
                        }
                    }

                    if (result != null && result.succeed()) {
                        if (result.getData() != null
                                && result.getData().getList() != null
                                && !result.getData().getList().isEmpty()) {
                            devSubDevListQuery.getData().getList().addAll(result.getData().getList());
                            devSubDevListQuery.getData().setIndex(result.getData().getIndex());
                            if(devSubDevListQuery.getData().getList().size() >= total){
                                return devSubDevListQuery;
                            }else {
                                continue;
                            }
                        } else {
                            // A failed or empty page returns the items gathered so far.
                            return devSubDevListQuery;
                        }
                    } else {
                        return devSubDevListQuery;
                    }
                }

            } else {
                return devSubDevListQuery;
            }
        } else {
            // A failed or empty first query is returned as it is, which may be null or an
            // unsuccessful result.
            return devSubDevListQuery;
        }
    }
}
