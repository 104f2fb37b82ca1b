/*
 * Feeds the scene and linkage editors with lists of modules and sends one module to its command
 * picker. Both queryFamilyLinkDevList variants store the given DatabaseHelper in mHelper and hand
 * a Query to run. run reads the family's modules through familyModules on a pool thread and
 * filters them there. queryDevRoom reuses that stored helper, so it returns null until a list
 * query has been made. toLinkDevParamSelectActivity chooses one of three activities by module type
 * and device profile.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.Ms1CmdSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.RMAcParamSelectActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the family's device modules from the local database for the scene and linkage
 * editors, and opens the command picker of one of them.
 */
public class DevLinkPresenter implements DevLinkModel {

    /** The type the scene editor asks for: every module of the family that belongs to a device. */
    public static final int ALL_LINKABLE = 1;

    /**
     * Written by each list query and read by queryDevRoom and by familyModules. The Query runs
     * later on a pool thread, so it uses whichever helper was stored last.
     */
    private DatabaseHelper mHelper;

    @Override
    public void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper helper, final String familyId,
                                       final int type) {
        mHelper = helper;
        run(listener, new Query() {
            @Override
            public List<BLModuleInfo> query() throws SQLException {
                List<BLModuleInfo> list = new ArrayList<>();
                for (BLModuleInfo module : familyModules(familyId)) {
                    // ALL_LINKABLE accepts every type, and any other value needs an exact type
                    // match. Scene modules and modules without a did are dropped in every case.
                    // Example: passing T_RM_AC keeps only IR air-conditioner modules.
                    if ((type == ALL_LINKABLE || module.getType() == type) && module.getType() != BLModuleType.T_SCENE
                            && !TextUtils.isEmpty(module.getDid())) {
                        list.add(module);
                    }
                }
                return list;
            }
        });
    }

    @Override
    public void queryFamilyLinkDevList(DevLinkQueryListener listener, DatabaseHelper helper, final String familyId,
                                       final String did, final List<String> pidList, List<String> protocolList) {
        mHelper = helper;
        run(listener, new Query() {
            @Override
            public List<BLModuleInfo> query() throws SQLException {
                List<BLModuleInfo> list = new ArrayList<>();
                // One dao serves the whole loop. It is queried only when a pid filter is given.
                BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(mHelper);
                for (BLModuleInfo module : familyModules(familyId)) {
                    if (TextUtils.isEmpty(module.getDid())) {
                        continue;
                    }
                    // A module on a sub-device is identified by its sub-device id, and any other
                    // module by its did. That id drives both the did filter and the device lookup
                    // below.
                    String deviceId = TextUtils.isEmpty(module.getSubDevId()) ? module.getDid() : module.getSubDevId();
                    // A null or empty did means no did filter.
                    if (!TextUtils.isEmpty(did) && !did.equals(deviceId)) {
                        continue;
                    }
                    // A null or empty pidList accepts every pid. With a filter, a module whose
                    // device row is missing is dropped.
                    if (pidList != null && !pidList.isEmpty()) {
                        BLDeviceInfo device = deviceDao.queryForId(deviceId);
                        if (device == null || !pidList.contains(device.getPid())) {
                            continue;
                        }
                    }
                    list.add(module);
                }
                return list;
            }
        });
    }

    @Override
    public BLRoomInfo queryDevRoom(String moduleId) {
        // Null until a list query has stored a helper, and for a null module id.
        if (mHelper == null || moduleId == null) {
            return null;
        }
        try {
            BLModuleInfo module = new BLModuleInfoDao(mHelper).queryForId(moduleId);
            // Two lookups, module then its room. A module without a room id gives null, and an SQL
            // error is printed and gives null.
            if (module != null && module.getRoomId() != null) {
                return new BLRoomInfoDao(mHelper).queryForId(module.getRoomId());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void toLinkDevParamSelectActivity(Activity activity, BLModuleInfo moduleInfo, String resultClassName) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.putExtra("INTENT_ACTION", resultClassName);
        // an IR air conditioner has no profile: its own picker sets power, mode, temperature and fan;
        // a music player (a play source interface) has its own command picker
        intent.setClass(activity, moduleInfo.getType() == BLModuleType.T_RM_AC ? RMAcParamSelectActivity.class
                : isMusicPlayer(moduleInfo) ? Ms1CmdSelectActivity.class : LinkDevParamSelectActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Only the first suid of the profile is checked for the play-source interface. A module
     * without a did, or a profile that is missing or has no suids, gives false.
     */
    private static boolean isMusicPlayer(BLModuleInfo moduleInfo) {
        BLDevProfileInfo profile = TextUtils.isEmpty(moduleInfo.getDid()) ? null
                : BLProfileTools.queryProfileInfoByDid(moduleInfo.getDid());
        return profile != null && profile.getSuids() != null && !profile.getSuids().isEmpty()
                && profile.getSuids().get(0).getIntfsList().contains(BLDevInterfacer.ITF_MS1_PLAY_SOURCE);
    }

    /** The family's modules in their stored order. */
    private List<BLModuleInfo> familyModules(String familyId) throws SQLException {
        // The rows are sorted ascending by orderIndex and filtered on an equal familyId.
        BLModuleInfoDao dao = new BLModuleInfoDao(mHelper);
        return dao.queryBuilder().orderBy("orderIndex", true).where().eq("familyId", familyId).query();
    }

    /**
     * One read of the database. run turns an SQLException from it into an empty list.
     */
    private interface Query {
        List<BLModuleInfo> query() throws SQLException;
    }

    /** Runs the query in the background; the listener hears the list (empty on error) on the main thread. */
    private static void run(final DevLinkQueryListener listener, final Query query) {
        // The listener is called in onPreExecute and onPostExecute without a null check, so it
        // must be non-null.
        new AsyncTask<Void, Void, List<BLModuleInfo>>() {
            @Override
            protected void onPreExecute() {
                listener.onPreExecute();
            }

            @Override
            protected List<BLModuleInfo> doInBackground(Void... params) {
                try {
                    return query.query();
                } catch (SQLException e) {
                    e.printStackTrace();
                    // An error and a family with no matching modules both reach the listener as an
                    // empty list.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<BLModuleInfo> list) {
                listener.onPostExecute(list);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
