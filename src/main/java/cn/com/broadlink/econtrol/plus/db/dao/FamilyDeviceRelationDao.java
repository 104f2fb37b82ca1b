package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places devices in a family and a room (FamilyDeviceRelation: familyId, roomId and the device,
 * stored in column deviceInfo_id as the device's did). Lists come in relation order (id); a
 * device related more than once is listed once.
 */
public class FamilyDeviceRelationDao extends BaseDaoImpl<FamilyDeviceRelation, Integer> {

    /** Column ORMLite gives the foreign field deviceInfo. */
    static final String COLUMN_DEVICE = "deviceInfo_id";

    private final DatabaseHelper mHelper;

    public FamilyDeviceRelationDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), FamilyDeviceRelation.class);
        mHelper = helper;
    }

    /** The devices of the family (column familyId). */
    public List<BLDeviceInfo> queryDeviceAllListByFamilyId(String familyId) throws SQLException {
        return toDevices(queryBuilder().orderBy("id", true).where().eq("familyId", familyId).query());
    }

    /** The devices placed in the room (column roomId). */
    public List<BLDeviceInfo> queryDeviceListByRoomId(String roomId) throws SQLException {
        return toDevices(queryBuilder().orderBy("id", true).where().eq("roomId", roomId).query());
    }

    /**
     * The room of the device did: the room of its newest relation row (column deviceInfo_id), or
     * null when the device has no relation, no room id, or the room is not stored.
     */
    public BLRoomInfo queryDeviceRoom(String did) throws SQLException {
        if (did == null) {
            return null;
        }
        FamilyDeviceRelation relation = queryBuilder().orderBy("id", false).where()
                .eq(COLUMN_DEVICE, did).queryForFirst();
        if (relation == null || relation.getRoomId() == null) {
            return null;
        }
        return new BLRoomInfoDao(mHelper).queryForId(relation.getRoomId());
    }

    /** The stored devices of the relations, once each, skipping relations whose device row is gone. */
    private List<BLDeviceInfo> toDevices(List<FamilyDeviceRelation> relations) throws SQLException {
        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(mHelper);
        Map<String, BLDeviceInfo> devices = new LinkedHashMap<>();
        for (FamilyDeviceRelation relation : relations) {
            BLDeviceInfo device = relation.getDeviceInfo();
            if (device == null || device.getDid() == null || devices.containsKey(device.getDid())) {
                continue;
            }
            BLDeviceInfo stored = deviceDao.queryForId(device.getDid());
            if (stored != null) {
                devices.put(stored.getDid(), stored);
            }
        }
        return new ArrayList<>(devices.values());
    }
}
