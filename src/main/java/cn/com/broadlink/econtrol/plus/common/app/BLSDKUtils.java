package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;

/**
 * A product's resources from the vendor SDK: its web page (H5, with its texts) and its control
 * script (with its profile), downloaded by the SDK into its folders
 * ({@link BLStorageUtils#getH5IndexPath}, {@link BLStorageUtils#getScriptAbsolutePath}).
 */
public class BLSDKUtils {
    private static final String TAG = "BLSDKUtils";
    private static BLSDKUtils sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BLSDKUtils() {
    }

    public static synchronized BLSDKUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BLSDKUtils();
        }
        return sInstance;
    }

    /** Downloads a product's script and page; true when both are then held. Blocking. */
    public Boolean downLoadDevUiScriptSync(String pid) {
        if (pid == null) {
            return false;
        }
        BLBaseResult scriptDownload = BLLet.Controller.downloadScript(pid);
        BLBaseResult pageDownload = BLLet.Controller.downloadUI(pid);
        if (!scriptDownload.succeed() || !pageDownload.succeed()) {
            BLLog.w(TAG, String.format("download of %s failed: %s / %s", pid, scriptDownload.getMsg(), pageDownload.getMsg()));
        }
        boolean ui = new File(BLStorageUtils.getH5IndexPath(pid)).isFile();
        boolean script = new File(BLStorageUtils.getScriptAbsolutePath(pid)).isFile();
        if (!ui || !script) {
            BLLog.w(TAG, String.format("resources of %s missing (page %b, script %b)", pid, ui, script));
        }
        return ui && script;
    }

    /**
     * Gets a product's page and script in the background; the listener hears onStart, then
     * onComplete, both on the main thread.
     */
    public void downLoadDevUiScriptAsync(final String pid, final OnDeviceResourceDownloadListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final boolean success = downLoadDevUiScriptSync(pid);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onComplete(success);
                        }
                    }
                });
            }
        };
        if (EControlApplication.FULL_TASK_EXECUTOR != null) {
            EControlApplication.FULL_TASK_EXECUTOR.execute(task);
        } else {
            new Thread(task).start();
        }
    }

    public interface OnDeviceResourceDownloadListener {
        void onStart();

        void onComplete(boolean isSuccess);
    }
}
