package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of RM modules (BLRmButtonInfo: buttonId, moduleId, name, function, extend), in
 * insertion order (buttonId).
 */
public class BLRmButtonInfoDao extends BaseDaoImpl<BLRmButtonInfo, Long> {

    private final DatabaseHelper mHelper;

    public BLRmButtonInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), BLRmButtonInfo.class);
        mHelper = helper;
    }

    /** Every button of the module (column moduleId); empty when none. */
    public List<BLRmButtonInfo> queryBtnlist(String moduleId) throws SQLException {
        return queryBuilder().orderBy("buttonId", true).where().eq("moduleId", moduleId).query();
    }

    /**
     * The module's first button with the given function (columns moduleId and function), e.g.
     * "on", "all_off", "line_1_on"; null when none.
     */
    public BLRmButtonInfo queryBtnInfoByFuncation(String moduleId, String function) throws SQLException {
        return queryBuilder().orderBy("buttonId", true).where().eq("moduleId", moduleId).and()
                .eq("function", function).queryForFirst();
    }

    /**
     * The codes of the module's buttons with the given function (moduleId and function, then the
     * codes by buttonId), button by button in send order; empty when none.
     */
    public List<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation(String moduleId, String function)
            throws SQLException {
        List<BLRmButtonCodeInfo> codes = new ArrayList<>();
        BLRmButtonCodeInfoDao codeDao = new BLRmButtonCodeInfoDao(mHelper);
        for (BLRmButtonInfo button : queryBuilder().orderBy("buttonId", true).where()
                .eq("moduleId", moduleId).and().eq("function", function).query()) {
            codes.addAll(codeDao.queryCodeListbyBtnId(button.getButtonId()));
        }
        return codes;
    }
}
