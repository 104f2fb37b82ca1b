package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;

/** The last sent state of each cloud IR air conditioner (BLCloudAcInfo, key moduleId). */
public class BLCloudAcInfoDao extends BaseDaoImpl<BLCloudAcInfo, String> {

    public BLCloudAcInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLCloudAcInfo.class);
    }
}
