package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.List;

/** The per-state icons of modules (BLModuleStatusInfo: moduleId, value, iconPath). */
public class BLModuleStatusInfoDao extends BaseDaoImpl<BLModuleStatusInfo, Integer> {

    public BLModuleStatusInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLModuleStatusInfo.class);
    }

    /** The state rows of one module (column moduleId), in insertion order; empty when none. */
    public List<BLModuleStatusInfo> queryByMoudelId(String moduleId) throws SQLException {
        return queryBuilder().orderBy("id", true).where().eq("moduleId", moduleId).query();
    }
}
