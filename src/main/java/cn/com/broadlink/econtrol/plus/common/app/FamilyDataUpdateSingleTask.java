/*
 * Reloads one family's data from the cloud and swaps it into the local database. doInBackground
 * wraps the given family id in a single version entry and asks BLFamilyManager for the cloud data.
 * onPostExecute, on the UI thread, deletes the stored family, writes the new data, clears cached
 * module status, flags rooms for refresh, switches the device manager to the family and
 * reinitialises endpoint status, then notifies the listener.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyDataUpdateSingleTask extends AsyncTask<String, Void, List<FamilyDataInfo>> {
    private BaseActivity activity;
    private BLFamilyManager blFamilyManager;
    private BLProgressDialog blProgressDialog;
    private OnLoadListener mOnLoadListener;
    /**
     * Set in doInBackground and read in onPostExecute to delete and switch the family.
     */
    private String familyid;

    public FamilyDataUpdateSingleTask(BaseActivity activity,BLFamilyManager familyManager){
        this.activity=activity;
        this.blFamilyManager = familyManager;
    }

    public void setOnLoadListener(OnLoadListener mOnLoadListener) {
        this.mOnLoadListener = mOnLoadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        blProgressDialog = BLProgressDialog.createDialog(activity, R.string.str_common_data_updating);
        blProgressDialog.show();
    }


    @Override
    protected List<FamilyDataInfo> doInBackground(String... params) {
        familyid = params[0];
        List<MyFamilyVersionInfo> myfamilys = new ArrayList<>();
        // Only the family id is set on this entry before it is sent.
        MyFamilyVersionInfo version = new MyFamilyVersionInfo();
        version.setFamilyid(familyid);
        myfamilys.add(version);

        return blFamilyManager.loadCloudFamilyData(myfamilys);
    }

    @Override
    protected void onPostExecute(List<FamilyDataInfo> s) {
        super.onPostExecute(s);
        // A null result skips every step, including the listener, and only closes the dialog; an
        // SQLException stops the sequence at the failing step, so the listener is not called
        // either.
        if (s != null) {
            try {
                BLFamilyInfoDao blFamilyInfoDao = new BLFamilyInfoDao(activity.getHelper());
                // The stored family is removed before the write, so the cloud copy replaces it.
                blFamilyInfoDao.deleteFamilyById(familyid);

                blFamilyManager.createOrUpdateFamilyDate(activity.getHelper(),s);
                BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
                BLSettings.MEED_REFRESH_ROOM=true;
                BLDeviceManager.getInstance(activity).switchFamily(familyid);
                BLEndpointStatusManager.getInstance().init(activity,true);
                if (mOnLoadListener!=null){
                    mOnLoadListener.success();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Reached on every path, whether the load succeeded or not.
        blProgressDialog.dismiss();
    }
    public interface OnLoadListener{
        void success();
    }
}
