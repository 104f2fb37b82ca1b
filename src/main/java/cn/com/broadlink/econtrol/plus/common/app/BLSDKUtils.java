package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;

/**
 * A product's resources from the vendor SDK: its web page (H5) and its control script.
 * <p>
 * The vendor SDK of this build has no download service (no product server is reached), so
 * fetching a product's resources succeeds exactly when both are already held in the SDK's
 * folders ({@link BLStorageUtils#getH5IndexPath}, {@link BLStorageUtils#getScriptAbsolutePath}).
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

    /** Gets a product's page and script; true when both are held. Blocking. */
    public Boolean downLoadDevUiScriptSync(String pid) {
        if (pid == null) {
            return false;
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
