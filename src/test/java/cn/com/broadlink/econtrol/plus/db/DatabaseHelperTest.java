/*
 * Checks that DatabaseHelper, opened on the Robolectric application, creates 29 user tables, and
 * what its upgrade from 11 to 12 does to them. One BLSDKInfo row and one BLDeviceInfo row are
 * written through ORMLite DAOs before the upgrade. Afterwards the table count stays the same and
 * the SDK row survives, but the device table comes back empty. The tables helper does the counting
 * straight from sqlite_master, so any table the helper creates counts, whether or not it has a DAO
 * here.
 */
package cn.com.broadlink.econtrol.plus.db;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * Counts tables in sqlite_master, leaving out the Android locale table and the autoincrement
     * bookkeeping table, so 29 means exactly the tables the helper itself made. The connection is
     * released in finally so the source is not left holding it for the DAO calls and close that
     * follow.
     */
    private static long tables(ConnectionSource source) throws Exception {
        DatabaseConnection connection = source.getReadWriteConnection(null);
        try {
            return connection.queryForLong(
                    "select count(*) from sqlite_master where type = 'table' and name not in ('android_metadata', 'sqlite_sequence')");
        } finally {
            source.releaseConnection(connection);
        }
    }

    @Test
    public void createsEveryTableAndItsUpgradeKeepsTheTablesItSaysItKeeps() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ConnectionSource source = helper.getConnectionSource();
        assertEquals(29, tables(source));

        Dao<BLSDKInfo, ?> sdkDao = DaoManager.createDao(source, BLSDKInfo.class);
        Dao<BLDeviceInfo, ?> deviceDao = DaoManager.createDao(source, BLDeviceInfo.class);
        sdkDao.create(new BLSDKInfo());
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid("00000000000000000000b4430d000001");
        deviceDao.create(device);

        // The database argument is null, so this upgrade succeeds only by working through the
        // ConnectionSource it is handed.
        helper.onUpgrade(null, source, 11, 12);
        assertEquals(29, tables(source));
        assertEquals(1, sdkDao.countOf());
        // The device row written above is gone while the SDK row is kept, although the table count
        // did not change.
        assertEquals(0, deviceDao.countOf());
        helper.close();
    }
}
