/*
 * Sends module edits of one family to the family service and copies the accepted ones into local
 * storage. Every request goes through post, which first fetches a timestamp and key and then signs
 * and encrypts the JSON body. On success, saveVersion stores the returned family version in the
 * shared mFamilyInfo, so the next request carries it. On a refusal (a non-null answer that is not
 * a success), reloadFamily refreshes the family from the cloud and the caller hears of it through
 * its listener. Deletes and single edits run in an AsyncTask and report on the main thread;
 * updateModuleList blocks its caller.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module changes of one family: each is sent to the family service (signed, AES body, with the
 * family's version), and on success the new family version and the change are stored locally.
 * When the service refuses a change, the local family may be out of date, so it is reloaded
 * from the cloud and the caller hears onFamilyDataUpdate.
 */
public class BLModulePresenter implements BLModuleModel {

    /** Deletes a module: path on the app server (BLApiUrls has no builder for it yet). */
    private static final String DEL_MODULE_PATH = "/appfront/v1/family/module/del";

    /** Salt of the request signature, as the other module edits use it. */
    private static final String SIGN_SALT = "FAMILY_SIGN_SALT_PLACEHOLDER";

    private final Context mContext;
    /**
     * Shared with the caller and changed in place: each accepted edit overwrites its version,
     * which moduleParam and the delete body read for the next request.
     */
    private final BLFamilyInfo mFamilyInfo;
    private final DatabaseHelper mHelper;
    /**
     * Lets updateModuleList, which runs on a background thread, start the reload on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BLModulePresenter(Context context, BLFamilyInfo familyInfo, DatabaseHelper helper) {
        mContext = context;
        mFamilyInfo = familyInfo;
        mHelper = helper;
    }

    @Override
    public void deleteModule(Object obj, final DeleteInterfacer listener) {
        // obj may be a device or a module; anything else gives a null device and, through
        // findDeviceModule(null), a null module, so nothing happens.
        final BLDeviceInfo deviceInfo = obj instanceof BLDeviceInfo ? (BLDeviceInfo) obj : null;
        final BLModuleInfo moduleInfo = obj instanceof BLModuleInfo ? (BLModuleInfo) obj : findDeviceModule(deviceInfo);
        if (moduleInfo == null) {
            return;
        }
        final BLProgressDialog dialog = BLProgressDialog.createDialog(mContext, (String) null);
        new AsyncTask<Void, Void, FamilyEditResult>() {
            @Override
            protected void onPreExecute() {
                dialog.show();
            }

            @Override
            protected FamilyEditResult doInBackground(Void... params) {
                JSONObject body = new JSONObject();
                body.put("familyid", mFamilyInfo.getFamilyId());
                body.put("moduleid", moduleInfo.getModuleId());
                body.put("userid", AppContents.getUserInfo().getUserId());
                body.put("version", mFamilyInfo.getVersion());
                FamilyEditResult result = post(BLApiUrls.BASE_APP_MANAGE + DEL_MODULE_PATH, body.toJSONString());
                if (result != null && result.isSuccess()) {
                    // The version is saved before the local rows are removed, so later requests
                    // use it even if the database delete fails.
                    saveVersion(result);
                    try {
                        // Removes the module row and then every command row linked to it by
                        // moduleId; a database error is only printed, and the listener still hears
                        // success.
                        new BLModuleInfoDao(mHelper).deleteById(moduleInfo.getModuleId());
                        BLModuleDevTableDao devDao = new BLModuleDevTableDao(mHelper);
                        DeleteBuilder<BLModuleDevInfo, Integer> delete = devDao.deleteBuilder();
                        delete.where().eq("moduleId", moduleInfo.getModuleId());
                        delete.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(FamilyEditResult result) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A null result (service not reached, or no timestamp) calls neither listener
                // method; only the dialog closes.
                if (result != null && result.isSuccess()) {
                    listener.onDeleteSuccess(moduleInfo, deviceInfo);
                } else if (result != null) {
                    // onFamilyDataUpdate runs only after the reload finishes, and only if
                    // reloadFamily is able to start it.
                    reloadFamily(new FamilyDataUpdateSingleTask.OnLoadListener() {
                        @Override
                        public void success() {
                            listener.onFamilyDataUpdate();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void updateModuleInfo(final ModuleInfo moduleInfo, final OnEditModuleListener listener) {
        new AsyncTask<Void, Void, FamilyEditResult>() {
            @Override
            protected FamilyEditResult doInBackground(Void... params) {
                FamilyEditResult result = post(BLApiUrls.Family.EDIT_MODULE(), moduleParam(moduleInfo));
                if (result != null && result.isSuccess()) {
                    saveVersion(result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(FamilyEditResult result) {
                // onResult always runs first, with null when the service was not reached;
                // onFamilyDataUpdate may follow after a reload.
                listener.onResult(result);
                if (result != null && !result.isSuccess()) {
                    reloadFamily(new FamilyDataUpdateSingleTask.OnLoadListener() {
                        @Override
                        public void success() {
                            listener.onFamilyDataUpdate();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the modules one by one, each with the version the previous edit returned; stops at
     * the first that fails. Returns the last answer (null when the service was not reached).
     */
    @Override
    public FamilyEditResult updateModuleList(List<BLModuleInfo> moduleList, final FamilyDataUpdateSingleTask.OnLoadListener listener) {
        FamilyEditResult result = null;
        // Iterates over a copy taken now, so changes the caller makes to moduleList during the
        // requests do not change what is sent.
        for (BLModuleInfo module : new ArrayList<>(moduleList)) {
            // moduleParam reads the version that the previous pass saved: with the family at 7 and
            // two modules, the first goes with 7 and, if the answer is 8, the second goes with 8.
            result = post(BLApiUrls.Family.EDIT_MODULE(), moduleParam(new ModuleInfo(module)));
            // If the service is not reached, the loop stops without a reload, and the listener
            // never runs.
            if (result == null) {
                return null;
            }
            if (!result.isSuccess()) {
                // reloadFamily starts an AsyncTask tied to an activity while this loop runs off
                // the main thread, so the reload is posted to the main looper.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reloadFamily(listener);
                    }
                });
                return result;
            }
            saveVersion(result);
        }
        return result;
    }

    @Override
    public void shortcutPowerCtrl(final List<String> pwrParamList, boolean ctrlState, final BLModuleInfo moduleInfo) {
        if (pwrParamList == null || pwrParamList.isEmpty() || moduleInfo == null) {
            return;
        }
        final BLStdControlParam param = new BLStdControlParam();
        param.setAct("set");
        for (String name : pwrParamList) {
            BLStdData.Value value = new BLStdData.Value();
            // Each parameter gets one value at index 1, which is 1 to switch on and 0 to switch
            // off; switching on [pwr1, pwr2] gives params [pwr1, pwr2] and vals [[1], [1]],
            // matched by position.
            value.setIdx(1);
            value.setVal(ctrlState ? 1 : 0);
            ArrayList<BLStdData.Value> vals = new ArrayList<>();
            vals.add(value);
            param.getParams().add(name);
            param.getVals().add(vals);
        }
        // The command goes out on the thread pool, and its result is not reported to anyone.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // An empty sub-device id becomes null, so the device did itself is controlled;
                // otherwise the command names the sub-device under did.
                BLLet.Controller.dnaControl(moduleInfo.getDid(),
                        TextUtils.isEmpty(moduleInfo.getSubDevId()) ? null : moduleInfo.getSubDevId(), param);
            }
        });
    }

    /** The module of the family that stands for the device, or null. */
    private BLModuleInfo findDeviceModule(BLDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(mHelper);
            List<BLModuleInfo> modules = dao.queryBuilder().where().eq("familyId", mFamilyInfo.getFamilyId()).query();
            for (BLModuleInfo module : modules) {
                // A device matches a module by its sub-device id, or by did when the module has no
                // sub-device id: device S matches a module (G, S), and device G matches (G, none)
                // but not (G, S).
                if (deviceInfo.getDid().equals(module.getSubDevId())
                        || (TextUtils.isEmpty(module.getSubDevId()) && deviceInfo.getDid().equals(module.getDid()))) {
                    return module;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String moduleParam(ModuleInfo moduleInfo) {
        CreateModuleParam param = new CreateModuleParam();
        param.setUserid(AppContents.getUserInfo().getUserId());
        // The version is read when the body is built, so it is whatever the last saveVersion
        // stored.
        param.setVersion(mFamilyInfo.getVersion());
        param.setModuleinfo(moduleInfo);
        return JSON.toJSONString(param);
    }

    /** Posts the JSON body to the family service; null when the timestamp or the request fails. */
    private FamilyEditResult post(String url, String paramStr) {
        // A fresh timestamp and key are fetched for every request; without them nothing is sent
        // and null is returned, which callers treat as not reached.
        RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (timestamp == null || timestamp.getError() != 0) {
            return null;
        }
        String userId = AppContents.getUserInfo().getUserId();
        // The body is AES-encrypted with this timestamp's key, while the signature is the MD5 of
        // the plain JSON, the salt, the timestamp and the user id, joined in that order.
        byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), paramStr);
        UserHeadParam head = new UserHeadParam(timestamp.getTimestamp(),
                BLEncryptUtils.MD5String(paramStr + SIGN_SALT + timestamp.getTimestamp() + userId));
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setUserid(userId);
        head.setFamilyid(mFamilyInfo.getFamilyId());
        return new FamilyHttpPostAccesser(mContext).execute(url, mFamilyInfo.getFamilyId(), head, body, FamilyEditResult.class);
    }

    private void saveVersion(FamilyEditResult result) {
        // Changes the shared family object, then stores it through the family manager when one
        // exists; this runs on the request's background thread.
        mFamilyInfo.setVersion(result.getVersion());
        EControlApplication application = (EControlApplication) mContext.getApplicationContext();
        if (application.mBLFamilyManager != null) {
            application.mBLFamilyManager.updateFamilyInfo(mHelper, mFamilyInfo);
        }
    }

    /** Reloads the family from the cloud (main thread); the listener runs once it is stored. */
    private void reloadFamily(FamilyDataUpdateSingleTask.OnLoadListener listener) {
        EControlApplication application = (EControlApplication) mContext.getApplicationContext();
        // Without an activity context or a family manager, no reload starts and the given listener
        // is never called.
        if (!(mContext instanceof BaseActivity) || application.mBLFamilyManager == null) {
            return;
        }
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask((BaseActivity) mContext, application.mBLFamilyManager);
        task.setOnLoadListener(listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mFamilyInfo.getFamilyId());
    }
}
