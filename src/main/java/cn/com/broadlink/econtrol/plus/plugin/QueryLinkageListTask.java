package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;

import com.alibaba.fastjson.JSON;

import org.apache.cordova.CallbackContext;

/**
 * The family's linkages for a page (bridge action "getLinkageList"), as the linkage presenter
 * reads them; the page gets that result as JSON, or an error when there is none.
 */
public class QueryLinkageListTask extends AsyncTask<Void, Void, QueryLinkageListResult> {

    private final Activity mActivity;
    private final CallbackContext mCallbackContext;

    public QueryLinkageListTask(Activity activity, CallbackContext callbackContext) {
        mActivity = activity;
        mCallbackContext = callbackContext;
    }

    @Override
    protected QueryLinkageListResult doInBackground(Void... voids) {
        return new BLLinkagePrensenter(mActivity).queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
    }

    @Override
    protected void onPostExecute(QueryLinkageListResult result) {
        if (result != null) {
            mCallbackContext.success(JSON.toJSONString(result));
        } else {
            mCallbackContext.error("{\"status\":-1}");
        }
    }
}
