package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places rooms in a family (FamilyRoomRelation: familyId and the room, stored in column
 * roomInfo_id as the room's roomId). Rooms come in relation order (id), each once.
 */
public class FamilyRoomRelationDao extends BaseDaoImpl<FamilyRoomRelation, Integer> {

    private final DatabaseHelper mHelper;

    public FamilyRoomRelationDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), FamilyRoomRelation.class);
        mHelper = helper;
    }

    /** Every room of the family (column familyId). */
    public List<BLRoomInfo> queryFamilyAllRoomList(String familyId) throws SQLException {
        List<FamilyRoomRelation> relations = queryBuilder().orderBy("id", true).where()
                .eq("familyId", familyId).query();
        BLRoomInfoDao roomDao = new BLRoomInfoDao(mHelper);
        Map<String, BLRoomInfo> rooms = new LinkedHashMap<>();
        for (FamilyRoomRelation relation : relations) {
            BLRoomInfo room = relation.getRoomInfo();
            if (room == null || room.getRoomId() == null || rooms.containsKey(room.getRoomId())) {
                continue;
            }
            // Relations whose room row is gone are skipped.
            BLRoomInfo stored = roomDao.queryForId(room.getRoomId());
            if (stored != null) {
                rooms.put(stored.getRoomId(), stored);
            }
        }
        return new ArrayList<>(rooms.values());
    }

    /**
     * The rooms the home page shows as tabs: the family's rooms that hold at least one module
     * shown on the home page (flag not 2). Empty when the family has nothing to show yet.
     */
    public List<BLRoomInfo> queryShowRoomList(String familyId) throws SQLException {
        Set<String> usedRoomIds = new HashSet<>();
        for (BLModuleInfo module : new BLModuleInfoDao(mHelper).queryFamilyAllModuleList(familyId)) {
            if (module.getFlag() != BLModuleType.FLAG_HIDDEN && module.getRoomId() != null) {
                usedRoomIds.add(module.getRoomId());
            }
        }
        List<BLRoomInfo> list = new ArrayList<>();
        for (BLRoomInfo room : queryFamilyAllRoomList(familyId)) {
            if (usedRoomIds.contains(room.getRoomId())) {
                list.add(room);
            }
        }
        return list;
    }
}
