// Stand-in for the AMap location SDK's AMapLocationClient, for this JVM (Robolectric) build only.
// There is no positioning here: startLocation reports the fix a test set with setTestLocation, or,
// when none is set, an AMapLocation with error code AMapLocation.ERROR_CODE_NO_FIX (the app's
// listeners treat any non-zero code as "locating failed"). The result is posted to the main looper,
// as a real asynchronous locator would call back later (Robolectric tests idle the main looper).
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private static volatile AMapLocation testLocation;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean destroyed;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    /**
     * Test hook: the fix that every following startLocation reports (a copy each time);
     * null goes back to "no fix".
     */
    public static void setTestLocation(AMapLocation location) {
        testLocation = location;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Makes one location result and delivers it on the main looper to the listener set at that time. */
    public void startLocation() {
        if (destroyed) {
            return;
        }
        final AMapLocation result;
        AMapLocation fix = testLocation;
        if (fix != null) {
            result = new AMapLocation(fix);
        } else {
            result = new AMapLocation("stand-in");
            result.setErrorCode(AMapLocation.ERROR_CODE_NO_FIX);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AMapLocationListener l = listener;
                if (!destroyed && l != null) {
                    l.onLocationChanged(result);
                }
            }
        });
    }

    /** Stops the client: pending results are dropped and no further result is delivered. */
    public void onDestroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
