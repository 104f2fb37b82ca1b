package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;

import java.util.List;

/**
 * Changes to the modules of one family, sent to the family service and then kept in the local
 * database.
 */
public interface BLModuleModel {

    /**
     * Deletes a module; obj is the BLModuleInfo, or a BLDeviceInfo whose module is deleted.
     * Runs in the background and reports on the main thread.
     */
    void deleteModule(Object obj, DeleteInterfacer listener);

    /** Sends the changed module; runs in the background and reports on the main thread. */
    void updateModuleInfo(ModuleInfo moduleInfo, OnEditModuleListener listener);

    /**
     * Sends the modules with their current order. Blocks: call it off the main thread. When the
     * service refuses the change the family is reloaded and listener.success runs after that.
     */
    FamilyEditResult updateModuleList(List<BLModuleInfo> moduleList, FamilyDataUpdateSingleTask.OnLoadListener listener);

    /** Switches the listed power parameters of the module's device on or off. */
    void shortcutPowerCtrl(List<String> pwrParamList, boolean ctrlState, BLModuleInfo moduleInfo);

    interface DeleteInterfacer {
        /** The service refused the change and the family data has been reloaded. */
        void onFamilyDataUpdate();

        /** The module is deleted; deviceInfo is the device that was passed in, or null. */
        void onDeleteSuccess(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo);
    }

    interface OnEditModuleListener {
        /** The service's answer; null when it could not be reached. */
        void onResult(BaseResult result);

        /** The service refused the change and the family data has been reloaded. */
        void onFamilyDataUpdate();
    }
}
