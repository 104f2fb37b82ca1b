package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/** The device commands of scene modules (BLModuleDevInfo: moduleId, did, sdid, orderIndex). */
public class BLModuleDevTableDao extends BaseDaoImpl<BLModuleDevInfo, Integer> {

    public BLModuleDevTableDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleDevInfo.class);
    }

    /** The commands of one module (column moduleId) by orderIndex, then id; empty when none. */
    public List<BLModuleDevInfo> queryModuleDevList(String moduleId) throws SQLException {
        return queryBuilder().orderBy("orderIndex", true).orderBy("id", true).where()
                .eq("moduleId", moduleId).query();
    }

    /** Deletes every command row of the module (column moduleId). */
    public int deleteByModuleId(String moduleId) throws SQLException {
        DeleteBuilder<BLModuleDevInfo, Integer> builder = deleteBuilder();
        builder.where().eq("moduleId", moduleId);
        return builder.delete();
    }

    /** Inserts the rows in one transaction; each gets a new generated id. */
    public void insertData(final List<BLModuleDevInfo> list) throws SQLException {
        if (list == null || list.isEmpty()) {
            return;
        }
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (BLModuleDevInfo info : list) {
                    create(info);
                }
                return null;
            }
        });
    }
}
