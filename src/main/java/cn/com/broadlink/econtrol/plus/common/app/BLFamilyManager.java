package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;
import cn.com.broadlink.econtrol.plus.db.data.UserFamilyRelation;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryMyFamilyVersionResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

/**
 * The signed-in user's families: the list kept in memory (from the database) and the sync of
 * the database with the app server.
 * <p>
 * The server holds each family at a version. {@link #loadCloudFamilyData} sends family ids with
 * the version of the data held locally ({@link BLFamilyInfo#getFamilyVersion()}, empty when none
 * is held) and gets, per family, its state: {@link #STATE_LATEST} (the local data is current),
 * {@link #STATE_UPDATE} (the family's whole data follows: the family, its rooms, devices, modules
 * and the modules' device commands) or {@link #STATE_DELETE} (the user no longer belongs to it).
 * <p>
 * Requests (JSON bodies, the user's id and session in the headers; answers carry error, status
 * and msg): POST {@code /appfront/v1/family/version/query} (answer {"familyinfo":[{familyid,
 * version}]}: the user's families), POST {@code /appfront/v1/family/allinfo/query} (body
 * {"familyinfo":[{familyid, version}]}, answer {"allinfo":[FamilyDataInfo...]}) and POST
 * {@code /appfront/v1/family/add} (body {"name"}, answer {"familyid"}: a new family administered
 * by the user) and POST {@code /appfront/v1/family/room/add} (body {"familyid", "name"}, answer
 * {"roomid", "version"}: a new room of the family). They are blocking: call them off the main thread.
 */
public class BLFamilyManager {
    private static final String TAG = "BLFamilyManager";

    public static final String URL_FAMILY_VERSION_QUERY = "/appfront/v1/family/version/query";
    public static final String URL_FAMILY_ALL_INFO_QUERY = "/appfront/v1/family/allinfo/query";
    public static final String URL_FAMILY_ADD = "/appfront/v1/family/add";
    public static final String URL_ROOM_ADD = "/appfront/v1/family/room/add";

    public static final int STATE_LATEST = 0;
    public static final int STATE_UPDATE = 1;
    public static final int STATE_DELETE = 2;

    private static BLFamilyManager sInstance;

    private final Context mContext;
    private String mUserId;
    private final ArrayList<BLFamilyInfo> mFamilyList = new ArrayList<>();

    private BLFamilyManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BLFamilyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLFamilyManager(context);
        }
        return sInstance;
    }

    /** Makes the manager serve this user and loads the user's families from the database. */
    public synchronized void init(DatabaseHelper helper, String userId) {
        mUserId = userId;
        reloadFamilyList(helper);
    }

    /** Whether the database holds at least one family of the user. */
    public synchronized boolean hasLocalFamilyData() {
        return !mFamilyList.isEmpty();
    }

    /** A copy of the user's families, in their order. */
    public synchronized ArrayList<BLFamilyInfo> getFamilyList() {
        return new ArrayList<>(mFamilyList);
    }

    /** The user's family with this id, or null. */
    public synchronized BLFamilyInfo queryFamilyInfo(String familyId) {
        if (familyId != null) {
            for (BLFamilyInfo info : mFamilyList) {
                if (familyId.equals(info.getFamilyId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Stores a changed family (name, icon, version...) and refreshes the list. */
    public synchronized void updateFamilyInfo(DatabaseHelper helper, BLFamilyInfo familyInfo) {
        if (familyInfo == null) {
            return;
        }
        try {
            new BLFamilyInfoDao(helper).createOrUpdate(familyInfo);
        } catch (SQLException e) {
            BLLog.e(TAG, "updateFamilyInfo: " + e);
        }
        reloadFamilyList(helper);
    }

    /** Deletes a family and everything stored of it, and the user's link to it. */
    public synchronized void deleteFamily(DatabaseHelper helper, String familyId) {
        try {
            new BLFamilyInfoDao(helper).deleteFamilyById(familyId);
            DeleteBuilder<UserFamilyRelation, Integer> builder = userFamilyDao(helper).deleteBuilder();
            builder.where().eq("familyInfo_id", familyId);
            builder.delete();
        } catch (SQLException e) {
            BLLog.e(TAG, "deleteFamily: " + e);
        }
        reloadFamilyList(helper);
    }

    /** Drops the links of the user to all families (the account is going away). */
    public synchronized void deleteAllFamilyUserFamilyRelation(DatabaseHelper helper) {
        try {
            DeleteBuilder<UserFamilyRelation, Integer> builder = userFamilyDao(helper).deleteBuilder();
            builder.where().eq("userId", String.valueOf(mUserId));
            builder.delete();
        } catch (SQLException e) {
            BLLog.e(TAG, "deleteAllFamilyUserFamilyRelation: " + e);
        }
        mFamilyList.clear();
    }

    /**
     * Writes the families of the answer that carry data ({@link #STATE_UPDATE}), each replacing
     * what was stored of it, links them to the user and refreshes the list.
     */
    public synchronized void createOrUpdateFamilyDate(DatabaseHelper helper, List<FamilyDataInfo> dataList) {
        if (dataList == null) {
            return;
        }
        try {
            BLFamilyInfoDao familyDao = new BLFamilyInfoDao(helper);
            for (FamilyDataInfo data : dataList) {
                if (data != null && data.getFamilystate() == STATE_UPDATE && data.getFamilyinfo() != null
                        && data.getFamilyinfo().getFamilyId() != null) {
                    writeFamily(helper, familyDao, data);
                }
            }
        } catch (SQLException e) {
            BLLog.e(TAG, "createOrUpdateFamilyDate: " + e);
        }
        reloadFamilyList(helper);
    }

    private void writeFamily(DatabaseHelper helper, BLFamilyInfoDao familyDao, FamilyDataInfo data) throws SQLException {
        BLFamilyInfo family = data.getFamilyinfo();
        String familyId = family.getFamilyId();
        familyDao.deleteFamilyById(familyId);
        // The data now held is the server's version of the family.
        family.setFamilyVersion(family.getVersion());
        familyDao.createOrUpdate(family);

        Dao<UserFamilyRelation, Integer> userFamilyDao = userFamilyDao(helper);
        if (userFamilyDao.queryBuilder().where().eq("userId", String.valueOf(mUserId)).and()
                .eq("familyInfo_id", familyId).countOf() == 0) {
            UserFamilyRelation relation = new UserFamilyRelation();
            relation.setUserId(mUserId);
            relation.setFamilyInfo(family);
            userFamilyDao.create(relation);
        }

        if (data.getRoominfo() != null) {
            BLRoomInfoDao roomDao = new BLRoomInfoDao(helper);
            FamilyRoomRelationDao roomRelationDao = new FamilyRoomRelationDao(helper);
            for (BLRoomInfo room : data.getRoominfo()) {
                roomDao.createOrUpdate(room);
                FamilyRoomRelation relation = new FamilyRoomRelation();
                relation.setFamilyId(familyId);
                relation.setRoomInfo(room);
                roomRelationDao.create(relation);
            }
        }

        // A device is in the room of the first module that shows it.
        Map<String, String> deviceRooms = new HashMap<>();
        if (data.getModuleinfo() != null) {
            BLModuleInfoDao moduleDao = new BLModuleInfoDao(helper);
            for (BLModuleInfo module : data.getModuleinfo()) {
                module.setFamilyId(familyId);
                moduleDao.createOrUpdate(module);
                if (module.getDid() != null && !deviceRooms.containsKey(module.getDid())) {
                    deviceRooms.put(module.getDid(), module.getRoomId());
                }
            }
        }
        if (data.getModuledev() != null) {
            BLModuleDevTableDao moduleDevDao = new BLModuleDevTableDao(helper);
            for (BLModuleDevInfo moduleDev : data.getModuledev()) {
                moduleDev.setId(0);
                moduleDevDao.create(moduleDev);
            }
        }
        if (data.getDeviceinfo() != null) {
            BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(helper);
            FamilyDeviceRelationDao deviceRelationDao = new FamilyDeviceRelationDao(helper);
            for (BLDeviceInfo device : data.getDeviceinfo()) {
                deviceDao.createOrUpdate(device);
                FamilyDeviceRelation relation = new FamilyDeviceRelation();
                relation.setFamilyId(familyId);
                relation.setRoomId(deviceRooms.get(device.getDid()));
                relation.setDeviceInfo(device);
                deviceRelationDao.create(relation);
            }
        }
    }

    /**
     * Asks the server for the state of the given families (id and the locally held version).
     * Returns one entry per family, or null when the request fails.
     */
    public List<FamilyDataInfo> loadCloudFamilyData(List<MyFamilyVersionInfo> versionInfos) {
        JSONObject body = new JSONObject();
        body.put("userid", AppContents.getUserInfo().getUserId());
        body.put("familyinfo", versionInfos == null ? new ArrayList<MyFamilyVersionInfo>() : versionInfos);
        String text = accessor().execute(url(URL_FAMILY_ALL_INFO_QUERY), headParam(), body.toJSONString(), String.class);
        if (text == null) {
            return null;
        }
        try {
            JSONObject answer = JSON.parseObject(text);
            if (answer == null || answer.getIntValue("error") != 0 || answer.getIntValue("status") != 0) {
                BLLog.e(TAG, "loadCloudFamilyData: " + text);
                return null;
            }
            JSONArray all = answer.getJSONArray("allinfo");
            return all == null ? new ArrayList<FamilyDataInfo>() : all.toJavaList(FamilyDataInfo.class);
        } catch (RuntimeException e) {
            BLLog.e(TAG, "loadCloudFamilyData: the answer does not parse: " + e);
            return null;
        }
    }

    /**
     * Brings the database in line with the user's families on the server: families gone from
     * the server are deleted, new and changed ones are downloaded. Returns whether the user has
     * at least one family afterwards (false also when the server cannot be reached and none is
     * stored).
     */
    public boolean checkoutCloudBaseFamilyDataToDB(DatabaseHelper helper) {
        JSONObject body = new JSONObject();
        body.put("userid", AppContents.getUserInfo().getUserId());
        QueryMyFamilyVersionResult versionResult = accessor().execute(url(URL_FAMILY_VERSION_QUERY), headParam(),
                body.toJSONString(), QueryMyFamilyVersionResult.class);
        if (versionResult == null || !versionResult.isSuccess()) {
            BLLog.e(TAG, "the family list could not be read");
            return hasLocalFamilyData();
        }

        Set<String> cloudIds = new HashSet<>();
        List<MyFamilyVersionInfo> changed = new ArrayList<>();
        for (MyFamilyVersionInfo cloud : versionResult.getFamilyinfo()) {
            cloudIds.add(cloud.getFamilyid());
            BLFamilyInfo local = queryFamilyInfo(cloud.getFamilyid());
            if (local == null || local.getFamilyVersion() == null || !local.getFamilyVersion().equals(cloud.getVersion())) {
                MyFamilyVersionInfo request = new MyFamilyVersionInfo();
                request.setFamilyid(cloud.getFamilyid());
                request.setVersion(local == null ? null : local.getFamilyVersion());
                changed.add(request);
            }
        }
        for (BLFamilyInfo local : getFamilyList()) {
            if (!cloudIds.contains(local.getFamilyId())) {
                deleteFamily(helper, local.getFamilyId());
            }
        }
        if (!changed.isEmpty()) {
            List<FamilyDataInfo> dataList = loadCloudFamilyData(changed);
            if (dataList != null) {
                for (FamilyDataInfo data : dataList) {
                    if (data.getFamilystate() == STATE_DELETE && data.getFamilyinfo() != null) {
                        deleteFamily(helper, data.getFamilyinfo().getFamilyId());
                    }
                }
                createOrUpdateFamilyDate(helper, dataList);
            }
        }
        return hasLocalFamilyData();
    }

    /**
     * Creates a family of this name on the server, administered by the user, and downloads it.
     * Returns whether it is stored afterwards.
     */
    public boolean createFamily(DatabaseHelper helper, String name) {
        JSONObject body = new JSONObject();
        body.put("userid", AppContents.getUserInfo().getUserId());
        body.put("name", name);
        String text = accessor().execute(url(URL_FAMILY_ADD), headParam(), body.toJSONString(), String.class);
        String familyId = null;
        try {
            JSONObject answer = text == null ? null : JSON.parseObject(text);
            if (answer != null && answer.getIntValue("error") == 0 && answer.getIntValue("status") == 0) {
                familyId = answer.getString("familyid");
            }
        } catch (RuntimeException e) {
            BLLog.e(TAG, "createFamily: the answer does not parse: " + e);
        }
        if (familyId == null) {
            BLLog.e(TAG, "createFamily failed: " + text);
            return false;
        }
        checkoutCloudBaseFamilyDataToDB(helper);
        return queryFamilyInfo(familyId) != null;
    }

    /**
     * Creates a room of this name in the family on the server and stores it with the family's
     * rooms in the database; the family takes the server's new version. Returns the room, or null
     * when the server refused it.
     */
    public BLRoomInfo createRoom(DatabaseHelper helper, BLFamilyInfo family, String name) {
        JSONObject body = new JSONObject();
        body.put("familyid", family.getFamilyId());
        body.put("name", name);
        String text = accessor().execute(url(URL_ROOM_ADD), headParam(), body.toJSONString(), String.class);
        try {
            JSONObject answer = text == null ? null : JSON.parseObject(text);
            if (answer == null || answer.getIntValue("error") != 0 || answer.getIntValue("status") != 0) {
                BLLog.e(TAG, "createRoom failed: " + text);
                return null;
            }
            BLRoomInfo room = new BLRoomInfo();
            room.setRoomId(answer.getString("roomid"));
            room.setName(name);
            new BLRoomInfoDao(helper).createOrUpdate(room);
            FamilyRoomRelation relation = new FamilyRoomRelation();
            relation.setFamilyId(family.getFamilyId());
            relation.setRoomInfo(room);
            new FamilyRoomRelationDao(helper).create(relation);
            family.setVersion(answer.getString("version"));
            updateFamilyInfo(helper, family);
            return room;
        } catch (RuntimeException | SQLException e) {
            BLLog.e(TAG, "createRoom: " + e);
            return null;
        }
    }

    /** Checks the family list against the server (the home page does it when it opens). */
    public void checkFamilyListUpdateState(DatabaseHelper helper) {
        checkoutCloudBaseFamilyDataToDB(helper);
    }

    private synchronized void reloadFamilyList(DatabaseHelper helper) {
        mFamilyList.clear();
        if (helper == null || mUserId == null) {
            return;
        }
        try {
            for (UserFamilyRelation relation : userFamilyDao(helper).queryForEq("userId", mUserId)) {
                if (relation.getFamilyInfo() != null && relation.getFamilyInfo().getFamilyId() != null) {
                    mFamilyList.add(relation.getFamilyInfo());
                }
            }
        } catch (SQLException e) {
            BLLog.e(TAG, "the family list could not be read: " + e);
        }
        Collections.sort(mFamilyList, new Comparator<BLFamilyInfo>() {
            @Override
            public int compare(BLFamilyInfo a, BLFamilyInfo b) {
                return Integer.compare(a.getOrderIndex(), b.getOrderIndex());
            }
        });
    }

    private static Dao<UserFamilyRelation, Integer> userFamilyDao(DatabaseHelper helper) throws SQLException {
        return DaoManager.createDao(helper.getConnectionSource(), UserFamilyRelation.class);
    }

    private BLHttpPostAccessor accessor() {
        BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
        // The sync runs in the background; the screens decide what to show when it fails.
        accessor.setToastError(false);
        return accessor;
    }

    private static String url(String path) {
        return BLApiUrls.BASE_APP_MANAGE + path;
    }

    private static UserHeadParam headParam() {
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLicenseid(BLLet.getLicenseId());
        head.setLanguage(BLCommonUtils.getLanguage());
        return head;
    }
}
