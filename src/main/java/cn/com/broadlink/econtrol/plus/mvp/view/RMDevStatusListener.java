/*
 * Status query callbacks: startQuery() when it begins, then endQuery() with the control result.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public interface RMDevStatusListener {

    void endQuery(BLStdControlResult result);
    
    void startQuery();
}
