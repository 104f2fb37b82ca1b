/*
 * Fetches a module's current status value in the background and pairs it with the matching status
 * record from the database. queryStatus starts one AsyncTask per module id and records it in
 * mTaskManager, so a request for a module whose query is still pending is dropped. The task reads
 * the value through the device profile off the main thread. Then, on the main thread, it removes
 * itself from mTaskManager and hands the value and its record to the listener. Status records are
 * loaded once per module into mModeStateMap and stay there until one of the
 * deleteCaCheModuleStatus methods drops them.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;

import java.util.HashMap;
import java.util.List;

public class BLModuleStatusUtils {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static BLModuleStatusUtils  blModuleStatusUtils;
    /**
     * K:ModuleId
     * V:HashMap
     *      K:Value
     *      V:BLModuleStatusInfo
     */
    private HashMap<String,HashMap<Integer,BLModuleStatusInfo>> mModeStateMap = new HashMap<String, HashMap<Integer, BLModuleStatusInfo>>();
    /**
     *  K:ModuleId,V:TASK
     */
    private HashMap<String,QueryStatusTask>                     mTaskManager  = new HashMap<String, QueryStatusTask>();

    /**
     * Lazy creation with no synchronization; both maps live on this one instance.
     */
    public static BLModuleStatusUtils getInstance(){
        if(blModuleStatusUtils == null){
            blModuleStatusUtils = new BLModuleStatusUtils();
        }
        return blModuleStatusUtils;
    }

    /**
     * A null info, or a module id that still has a task in mTaskManager, does nothing. The entry
     * is removed in onPostExecute, so a later call after completion starts a fresh query.
     */
    public void queryStatus(DatabaseHelper helper,BLModuleInfo info,OnQueryListener listener){
        if(info != null && !mTaskManager.containsKey(info.getModuleId())){
            QueryStatusTask task = new QueryStatusTask(helper,listener);
            mTaskManager.put(info.getModuleId(),task);
            task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);
        }
    }

    /**
     * The first lookup for a module loads all of its rows through the DAO and indexes them by
     * value, so a row with a repeated value replaces the earlier one. An empty result is cached as
     * an empty map, so the database is not read again until the cache is cleared. For example,
     * rows with values 0 and 1 and value 1 give the row for 1. Any exception returns null and
     * caches nothing.
     */
    public BLModuleStatusInfo queryStatusInfo(DatabaseHelper helper,BLModuleInfo info,Integer value){
        if(value == null){
            return null;
        }
        try {
            HashMap<Integer,BLModuleStatusInfo> map = mModeStateMap.get(info.getModuleId());
            if(map == null){
                map = new HashMap<Integer,BLModuleStatusInfo>();
                List<BLModuleStatusInfo> list = new BLModuleStatusInfoDao(helper).queryByMoudelId(info.getModuleId());
                for(BLModuleStatusInfo moduleStatus : list){
                    map.put(moduleStatus.getValue(), moduleStatus);
                }
                mModeStateMap.put(info.getModuleId(), map);
            }
            return map.get(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Integer queryModuleStatuValueSync(BLModuleInfo info){
        // The profile is found by sub-device id when one is set, and by did otherwise.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(TextUtils.isEmpty(info.getSubDevId())?info.getDid():info.getSubDevId());
        if(profileInfo != null){
            // Only the interface list of the first suid is considered.
            List<String>  intfsList  = profileInfo.getSuids().get(0).getIntfsList();
            // Only devices that expose "pwr" get a value; every other device, or a missing
            // profile, yields null.
            if(intfsList.contains("pwr")){ //智能插座
                return querySPModuleStateSync(info);
            }
        }
        return null;
    }

    private  Integer querySPModuleStateSync(BLModuleInfo info){
        // An empty sub-device id is passed as null, so the plug is addressed by did alone.
        return BLSmartPlugUtils.getPwrInfo(info.getDid(), TextUtils.isEmpty(info.getSubDevId())?null:info.getSubDevId());
    }


    /**
     * The next queryStatusInfo for this module reloads its rows from the database.
     */
    public void deleteCaCheModuleStatus(String moduleId){
        mModeStateMap.remove(moduleId);
    }

    public void deleteCaCheModuleStatus(){
        mModeStateMap.clear();
    }


    @SuppressLint("UseSparseArrays")
    private class QueryStatusTask extends AsyncTask<BLModuleInfo, Void, Integer> {

        private BLModuleInfo moduleInfo;
        private DatabaseHelper helper;
        private OnQueryListener onQueryListener;

        public  QueryStatusTask(DatabaseHelper helper,OnQueryListener listener){
            this.helper          = helper;
            this.onQueryListener = listener;
        }

        @Override
        protected Integer doInBackground(BLModuleInfo... params) {
            // Kept so onPostExecute can find the module id and pass the module to the listener.
            moduleInfo = params[0];
            return queryModuleStatuValueSync(moduleInfo);
        }

        @Override
        protected void onPostExecute(Integer value) {
            super.onPostExecute(value);
            // The task is removed before the callback, so the listener can start a new query for
            // the same module.
            mTaskManager.remove(moduleInfo.getModuleId());
            if(value != null && onQueryListener != null){
                // A null value skips the listener. The record lookup runs on the main thread and
                // reads the database on the first lookup for a module. The record may be null when
                // no row has this value.
                onQueryListener.success(moduleInfo,value, BLModuleStatusUtils.this.queryStatusInfo(helper,moduleInfo, value));
            }
        }
    }



    public interface OnQueryListener {
        void success(BLModuleInfo moduleInfo,int value,BLModuleStatusInfo info);
    }



}
