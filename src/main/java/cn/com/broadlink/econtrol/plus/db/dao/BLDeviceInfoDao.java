package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/** The device table (BLDeviceInfo, key did). */
public class BLDeviceInfoDao extends BaseDaoImpl<BLDeviceInfo, String> {

    private final DatabaseHelper mHelper;

    public BLDeviceInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLDeviceInfo.class);
        mHelper = helper;
    }

    /**
     * Deletes the device row (by did) and the family relation rows that point at it, in one
     * transaction. A null device or did does nothing.
     */
    public void deleteDevice(final BLDeviceInfo deviceInfo) throws SQLException {
        if (deviceInfo == null || deviceInfo.getDid() == null) {
            return;
        }
        final FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(mHelper);
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DeleteBuilder<FamilyDeviceRelation, Integer> builder = relationDao.deleteBuilder();
                builder.where().eq("deviceInfo_id", deviceInfo.getDid());
                builder.delete();
                deleteById(deviceInfo.getDid());
                return null;
            }
        });
    }
}
