/*
 * Asks the app server whether a third-party device serial is valid for a family, and finds one
 * serial's entry in a list of mapped devices. checkDev builds and posts the request on a
 * background thread. It passes whatever the accessor returns, unchecked, to the listener on the
 * main thread. getSerialidMapInfo is a plain in-memory search with no network access.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevCheckResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ThirdDevMapInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ThirdDevValidityCheckModel;
import cn.com.broadlink.econtrol.plus.mvp.view.ThirdDevValidityCheckListener;

import java.util.Arrays;
import java.util.List;

/** The third-party device check over the app server (BLApiUrls.EzCameraUrl.URL_THIRD_DEV_CHECK). */
public class ThirdDevValidityCheckPrensenter implements ThirdDevValidityCheckModel {
    private final Context mContext;

    public ThirdDevValidityCheckPrensenter(Context context) {
        mContext = context;
    }

    @Override
    public void checkDev(final String familyId, final String type, final String serial, final ThirdDevValidityCheckListener listener) {
        // Plain execute() puts this task on AsyncTask's default serial executor, so it waits
        // behind any other task queued there.
        new AsyncTask<Void, Void, ThirdDevCheckResult>() {
            @Override
            protected void onPreExecute() {
                listener.onPreExecute();
            }

            @Override
            protected ThirdDevCheckResult doInBackground(Void... params) {
                JSONObject body = new JSONObject();
                // The logged-in user's id is read on the background thread, when the request is
                // built.
                body.put("userid", AppContents.getUserInfo().getUserId());
                body.put("familyid", familyId);
                body.put("type", type);
                // The single serial is sent as a one-element serialids array.
                body.put("serialids", Arrays.asList(serial));
                return new BLHttpPostAccessor(mContext).execute(BLApiUrls.EzCameraUrl.URL_THIRD_DEV_CHECK(),
                        body.toJSONString(), ThirdDevCheckResult.class);
            }

            @Override
            protected void onPostExecute(ThirdDevCheckResult result) {
                // The result may be null or a failed status. Telling these apart is left to the
                // listener.
                listener.onPostExecute(result);
            }
        }.execute();
    }

    @Override
    public ThirdDevMapInfo getSerialidMapInfo(String serial, List<ThirdDevMapInfo> list) {
        if (list != null) {
            for (ThirdDevMapInfo info : list) {
                // The first entry with an equal serial id wins. A null list or no match gives
                // null, and serial must be non-null once the list has items.
                if (serial.equals(info.getSerialid())) {
                    return info;
                }
            }
        }
        return null;
    }
}
