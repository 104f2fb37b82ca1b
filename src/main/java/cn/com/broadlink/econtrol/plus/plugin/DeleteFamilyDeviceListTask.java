/*
 * Finds the modules to remove on a background thread, then deletes each one through the module
 * presenter and answers the page once. doInBackground finds a did's module directly. For an sdid
 * it first finds the gateway did in the device cache. Lookups that find nothing are dropped.
 * onPostExecute starts one delete per module and counts the answers down in mPending, and done()
 * sends the single reply when the last answer arrives.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;

/**
 * Removes devices from the family for a page (bridge action "deleteFamilyDeviceList"): the module
 * of each did (a device) and of each sdid (a gateway's sub-device) is deleted as the home page
 * deletes a module. The page gets {"status":0} once every module is gone, {"status":-1} when one
 * was refused or none was found.
 */
public class DeleteFamilyDeviceListTask extends AsyncTask<Void, Void, List<BLModuleInfo>> {

    private final BaseCordovaActivity mActivity;
    private final List<String> mDids;
    private final List<String> mSdids;
    private final CallbackContext mCallbackContext;
    /**
     * The number of deletes not yet answered. It is set to the module count before the first
     * delete starts and is lowered only in done().
     */
    private int mPending;
    /**
     * Set when any delete ends in a family data update instead of a success. It is never cleared,
     * so one refusal makes the whole answer -1.
     */
    private boolean mRefused;

    public DeleteFamilyDeviceListTask(BaseCordovaActivity activity, List<String> dids, List<String> sdids,
                                      CallbackContext callbackContext) {
        mActivity = activity;
        mDids = dids;
        mSdids = sdids;
        mCallbackContext = callbackContext;
    }

    @Override
    protected List<BLModuleInfo> doInBackground(Void... voids) {
        List<BLModuleInfo> modules = new ArrayList<>();
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(mActivity.getHelper());
            if (mDids != null) {
                for (String did : mDids) {
                    add(modules, dao.queryMasterModuleInfo(did));
                }
            }
            if (mSdids != null) {
                for (String sdid : mSdids) {
                    // A sub-device's module is looked up under its gateway's did, which comes from
                    // the cached device's pdid. An sdid that is not in the cache is skipped.
                    BLDeviceInfo device = mActivity.mApplication.mBLDeviceManager.queryDeivceFromCache(sdid);
                    if (device != null) {
                        add(modules, dao.queryModuleInfoByDeviceId(device.getPdid(), sdid));
                    }
                }
            }
        } catch (SQLException e) {
            // A database error stops the lookups but keeps the modules already found, and those
            // are still deleted.
            e.printStackTrace();
        }
        return modules;
    }

    private static void add(List<BLModuleInfo> modules, BLModuleInfo module) {
        if (module != null) {
            modules.add(module);
        }
    }

    @Override
    protected void onPostExecute(List<BLModuleInfo> modules) {
        // If nothing was found (null or unknown ids, or a database error before any match), the
        // answer is -1 and the presenter is never called.
        if (modules.isEmpty()) {
            mCallbackContext.success("{\"status\":-1}");
            return;
        }
        mPending = modules.size();
        // The presenter works on the home page's current family.
        BLModulePresenter presenter = new BLModulePresenter(mActivity, HomePageActivity.mBlFamilyInfo, mActivity.getHelper());
        for (BLModuleInfo module : modules) {
            presenter.deleteModule(module, new BLModuleModel.DeleteInterfacer() {
                @Override
                public void onFamilyDataUpdate() {
                    mRefused = true;
                    done();
                }

                @Override
                public void onDeleteSuccess(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo) {
                    done();
                }
            });
        }
    }

    private void done() {
        // Example: three modules set mPending to 3. The first two answers bring it to 2 and then 1
        // and send nothing; the third brings it to 0 and sends the reply.
        if (--mPending == 0) {
            mCallbackContext.success(mRefused ? "{\"status\":-1}" : "{\"status\":0}");
        }
    }
}
