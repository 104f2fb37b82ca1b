package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;

/** The IR code source of each RM module (ModuleRelationInfo, key moduleId). */
public class ModuleRelationInfoDao extends BaseDaoImpl<ModuleRelationInfo, String> {

    public ModuleRelationInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), ModuleRelationInfo.class);
    }
}
