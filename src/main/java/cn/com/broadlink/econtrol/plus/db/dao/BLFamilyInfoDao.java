/*
 * A family DAO that also clears one family's stored data. deleteFamilyById opens the room, room
 * relation, device relation, module and module command DAOs on the same DatabaseHelper. It then
 * runs every delete inside callBatchTasks. Child ids are gathered before their parent rows go:
 * rooms are found only through the family's room relations, and command rows only through module
 * ids.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.FamilyRoomRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The family table (BLFamilyInfo, key familyId). */
public class BLFamilyInfoDao extends BaseDaoImpl<BLFamilyInfo, String> {

    /**
     * Kept so deleteFamilyById can open the other table DAOs on the same connection source.
     */
    private final DatabaseHelper mHelper;

    public BLFamilyInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLFamilyInfo.class);
        mHelper = helper;
    }

    /**
     * Deletes the family's cloud data before it is written again, in one transaction: the family
     * row, its rooms and room relations, its device relations, and its modules with their scene
     * command rows (all by familyId). Device rows stay; a device no longer related to any family
     * is simply not listed.
     */
    public void deleteFamilyById(final String familyId) throws SQLException {
        // Returns before any DAO is built, so a null id touches no table.
        if (familyId == null) {
            return;
        }
        // Built outside the batch, so a constructor failure throws before any row is deleted.
        final FamilyRoomRelationDao roomRelationDao = new FamilyRoomRelationDao(mHelper);
        final BLRoomInfoDao roomDao = new BLRoomInfoDao(mHelper);
        final FamilyDeviceRelationDao deviceRelationDao = new FamilyDeviceRelationDao(mHelper);
        final BLModuleInfoDao moduleDao = new BLModuleInfoDao(mHelper);
        final BLModuleDevTableDao moduleDevDao = new BLModuleDevTableDao(mHelper);
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Room ids are read through the relations, so this must run before those relation
                // rows are deleted below.
                List<String> roomIds = new ArrayList<>();
                for (BLRoomInfo room : roomRelationDao.queryFamilyAllRoomList(familyId)) {
                    roomIds.add(room.getRoomId());
                }
                roomDao.deleteIds(roomIds);
                DeleteBuilder<FamilyRoomRelation, Integer> roomRelations = roomRelationDao.deleteBuilder();
                roomRelations.where().eq("familyId", familyId);
                roomRelations.delete();

                DeleteBuilder<FamilyDeviceRelation, Integer> deviceRelations = deviceRelationDao.deleteBuilder();
                deviceRelations.where().eq("familyId", familyId);
                deviceRelations.delete();

                // Module ids are collected before the modules go, because command rows are matched
                // by moduleId alone.
                List<String> moduleIds = new ArrayList<>();
                for (BLModuleInfo module : moduleDao.queryFamilyAllModuleList(familyId)) {
                    moduleIds.add(module.getModuleId());
                }
                // The in() filter is built only when there are ids; with none, no command rows can
                // match.
                if (!moduleIds.isEmpty()) {
                    DeleteBuilder<BLModuleDevInfo, Integer> moduleDevs = moduleDevDao.deleteBuilder();
                    moduleDevs.where().in("moduleId", moduleIds);
                    moduleDevs.delete();
                }
                moduleDao.deleteIds(moduleIds);

                // The family row goes last, after everything found through its familyId.
                deleteById(familyId);
                return null;
            }
        });
    }
}
