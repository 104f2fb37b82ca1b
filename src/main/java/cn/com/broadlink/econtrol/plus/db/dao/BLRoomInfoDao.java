/*
 * A plain ORMLite DAO over room rows keyed by roomId that adds no methods; BLFamilyInfoDao deletes
 * rooms through its inherited deleteIds.
 */
package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;

/** The room table (BLRoomInfo, key roomId); callers use queryForId. */
public class BLRoomInfoDao extends BaseDaoImpl<BLRoomInfo, String> {

    public BLRoomInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLRoomInfo.class);
    }
}
