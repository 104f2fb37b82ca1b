package cn.com.broadlink.econtrol.plus.activity.imagelib.service;

import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;

import java.util.Collections;

/**
 * App server requests of the icon library's screens.
 */
public class PicHttpMethod {

    private PicHttpMethod() {
    }

    /**
     * Sends the edited module (its new icon) to the family service. Blocks: call it off the main
     * thread. Null when the service was not reached; when it refuses the change, the family is
     * reloaded and listener.success runs after that.
     */
    public static FamilyEditResult updateModuleInfoCloud(BaseActivity activity, BLFamilyInfo familyInfo,
                                                         BLModuleInfo moduleInfo,
                                                         FamilyDataUpdateSingleTask.OnLoadListener listener) {
        return new BLModulePresenter(activity, familyInfo, activity.getHelper())
                .updateModuleList(Collections.singletonList(moduleInfo), listener);
    }
}
