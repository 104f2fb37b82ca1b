package cn.com.broadlink.econtrol.plus.db.dao;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The module table (BLModuleInfo, key moduleId). Lists come in the stored order (orderIndex,
 * ascending); a query that finds nothing gives an empty list or null for a single module.
 */
public class BLModuleInfoDao extends BaseDaoImpl<BLModuleInfo, String> {

    public BLModuleInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleInfo.class);
    }

    /** Writes every module of the list (insert or update by moduleId) in one transaction. */
    public void createOrUpdate(final List<BLModuleInfo> list) throws SQLException {
        if (list == null || list.isEmpty()) {
            return;
        }
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (BLModuleInfo info : list) {
                    createOrUpdate(info);
                }
                return null;
            }
        });
    }

    /** All modules of the family (familyId). */
    public List<BLModuleInfo> queryFamilyAllModuleList(String familyId) throws SQLException {
        return orderedBuilder().where().eq("familyId", familyId).query();
    }

    /** The family's modules of one module type (familyId, type), e.g. type 5 for scenes. */
    public List<BLModuleInfo> queryFamilyAllModuleList(String familyId, int type) throws SQLException {
        return orderedBuilder().where().eq("familyId", familyId).and().eq("type", type).query();
    }

    /** The modules of one room of the family (familyId, roomId). */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId) throws SQLException {
        return orderedBuilder().where().eq("familyId", familyId).and().eq("roomId", roomId).query();
    }

    /** The modules of one type in one room of the family (familyId, roomId, type). */
    public List<BLModuleInfo> queryModuleListByFamilyId(String familyId, String roomId, int type)
            throws SQLException {
        return orderedBuilder().where().eq("familyId", familyId).and().eq("roomId", roomId)
                .and().eq("type", type).query();
    }

    /**
     * The modules the home page shows: those of the family (and of the room, when roomId is not
     * null) whose flag is not 2 (2 hides a module from the home page).
     */
    public List<BLModuleInfo> queryHomeShowModuleList(String familyId, String roomId) throws SQLException {
        Where<BLModuleInfo, String> where = orderedBuilder().where().eq("familyId", familyId)
                .and().ne("flag", BLModuleType.FLAG_HIDDEN);
        if (roomId != null) {
            where.and().eq("roomId", roomId);
        }
        return where.query();
    }

    /**
     * The family's IR/RF modules that have an on/off command (type in
     * BLModuleType.SWITCH_MODULE_TYPES: air conditioner, switches, curtains and lamps).
     */
    public List<BLModuleInfo> queryFamilySwitchModuleList(String familyId) throws SQLException {
        List<Integer> types = new ArrayList<>();
        for (int type : BLModuleType.SWITCH_MODULE_TYPES) {
            types.add(type);
        }
        return orderedBuilder().where().eq("familyId", familyId).and().in("type", types).query();
    }

    /**
     * The modules that hang off a gateway (or RM) device in the family: did is the gateway's did,
     * without the gateway's own device module (type 3 with no subDevId).
     */
    public List<BLModuleInfo> queryGetwaySubDevModuleList(String familyId, String gatewayDid) throws SQLException {
        List<BLModuleInfo> list = new ArrayList<>();
        for (BLModuleInfo info : orderedBuilder().where().eq("familyId", familyId).and()
                .eq("did", gatewayDid).query()) {
            if (info.getType() == BLModuleType.T_DEVICE && TextUtils.isEmpty(info.getSubDevId())) {
                continue;
            }
            list.add(info);
        }
        return list;
    }

    /** Every module carried by the device did (column did), whatever its subDevId. */
    public List<BLModuleInfo> queryModuleInfoByDeviceId(String did) throws SQLException {
        return orderedBuilder().where().eq("did", did).query();
    }

    /**
     * The module of a device: with a sub-device id, the module whose did and subDevId match; with
     * an empty subDid, the device's master module (see queryMasterModuleInfo). Null when none.
     */
    public BLModuleInfo queryModuleInfoByDeviceId(String did, String subDid) throws SQLException {
        if (TextUtils.isEmpty(subDid)) {
            return queryMasterModuleInfo(did);
        }
        return orderedBuilder().where().eq("did", did).and().eq("subDevId", subDid).queryForFirst();
    }

    /**
     * The device's own module: did matches and subDevId is empty. When several modules match (an
     * RM device also carries its IR panels), the device module (type 3) is taken, else the first.
     * Null when none.
     */
    public BLModuleInfo queryMasterModuleInfo(String did) throws SQLException {
        Where<BLModuleInfo, String> where = orderedBuilder().where();
        where.and(where.eq("did", did), where.or(where.isNull("subDevId"), where.eq("subDevId", "")));
        List<BLModuleInfo> list = where.query();
        for (BLModuleInfo info : list) {
            if (info.getType() == BLModuleType.T_DEVICE) {
                return info;
            }
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /** The modules whose sub-device id (column subDevId) is subDid. */
    public List<BLModuleInfo> queryModuleInfoBySubDeviceId(String subDid) throws SQLException {
        return orderedBuilder().where().eq("subDevId", subDid).query();
    }

    /** The family's control-centre module (type BLModuleType.T_CTRL_CENTRE), or null. */
    public BLModuleInfo queryCtrCentreModuleInfo(String familyId) throws SQLException {
        return orderedBuilder().where().eq("familyId", familyId).and()
                .eq("type", BLModuleType.T_CTRL_CENTRE).queryForFirst();
    }

    private QueryBuilder<BLModuleInfo, String> orderedBuilder() {
        return queryBuilder().orderBy("orderIndex", true);
    }
}
