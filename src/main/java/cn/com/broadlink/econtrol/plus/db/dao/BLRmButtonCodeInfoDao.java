package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.List;

/** The IR/RF codes of RM buttons (BLRmButtonCodeInfo: buttonId, code, delay), in send order. */
public class BLRmButtonCodeInfoDao extends BaseDaoImpl<BLRmButtonCodeInfo, Long> {

    public BLRmButtonCodeInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLRmButtonCodeInfo.class);
    }

    /** The codes of one button (column buttonId) in insertion order (id); empty when none. */
    public List<BLRmButtonCodeInfo> queryCodeListbyBtnId(long buttonId) throws SQLException {
        return queryBuilder().orderBy("id", true).where().eq("buttonId", buttonId).query();
    }
}
