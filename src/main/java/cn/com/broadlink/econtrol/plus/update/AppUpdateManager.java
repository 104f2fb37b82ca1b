package cn.com.broadlink.econtrol.plus.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLAppUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

/**
 * Asks the app server for the newest release of this app and downloads its apk.
 */
public class AppUpdateManager {

    /** Path of the version query on the app server. */
    public static final String VERSION_QUERY_PATH = "/appfront/v1/app/version/query";

    private static AppUpdateManager sInstance;

    private final Context mContext;

    /** Told on the main thread: start() before the query, result() with the answer (null on failure). */
    public interface RequestListener {
        void start();

        void result(AppUpdateInfo appUpdateInfo);
    }

    private AppUpdateManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AppUpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppUpdateManager(context);
        }
        return sInstance;
    }

    /**
     * Sends this app's package, version name and code; the server answers the newest release it
     * knows of.
     */
    public void queryCloudAppVersion(final RequestListener listener) {
        new AsyncTask<Void, Void, AppUpdateInfo>() {
            @Override
            protected void onPreExecute() {
                listener.start();
            }

            @Override
            protected AppUpdateInfo doInBackground(Void... params) {
                JSONObject body = new JSONObject();
                body.put("packageName", mContext.getPackageName());
                body.put("versionName", BLAppUtils.getAppVersionName());
                body.put("version", BLAppUtils.getAppVersionCode());
                AppUpdateInfo info = new BLHttpPostAccessor(mContext)
                        .execute(BLApiUrls.BASE_APP_MANAGE + VERSION_QUERY_PATH, body.toJSONString(), AppUpdateInfo.class);
                return info != null && info.isSuccess() ? info : null;
            }

            @Override
            protected void onPostExecute(AppUpdateInfo appUpdateInfo) {
                listener.result(appUpdateInfo);
            }
        }.execute();
    }

    /** Hands the apk's download to the system, into the public Download folder. */
    public void startUpdateAppApk(String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(mContext.getString(R.string.app_name));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
