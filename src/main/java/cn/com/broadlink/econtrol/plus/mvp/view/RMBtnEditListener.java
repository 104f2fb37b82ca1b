/*
 * Edit callbacks: start() before the edit begins, then end() with the earlier button list and the
 * FamilyEditResult.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;

import java.util.List;

public interface RMBtnEditListener {
    
    void start();
    
    public void end(List<BLRmButtonInfo> oldList, FamilyEditResult editResult);
}
