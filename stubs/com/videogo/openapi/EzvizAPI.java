// Stand-in for the EZVIZ camera SDK's EzvizAPI, for this JVM (Robolectric) build only.
// Reads the in-memory camera platform kept by EZOpenSDK.
package com.videogo.openapi;

import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;

import java.util.ArrayList;
import java.util.List;

public class EzvizAPI {

    private static final EzvizAPI INSTANCE = new EzvizAPI();

    private EzvizAPI() {
    }

    public static EzvizAPI getInstance() {
        return INSTANCE;
    }

    /** One page (page number pageStart, pageSize entries) of the registered cameras, in serial order. */
    public List<EZCameraInfo> getCameraListNewApi(int pageStart, int pageSize) throws BaseException {
        if (pageStart < 0 || pageSize <= 0) {
            throw new BaseException("bad page " + pageStart + "/" + pageSize, EZOpenSDK.ERROR_INVALID_PARAMETER);
        }
        List<EZCameraInfo> all = EZOpenSDK.getInstance().listCameras();
        int from = (int) Math.min((long) pageStart * pageSize, all.size());
        int to = Math.min(from + pageSize, all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    /** There is no login web page in this build; the request is only logged. */
    public void gotoLoginPage(int intentFlags) {
        Log.i("EzvizAPI(stand-in)", "gotoLoginPage: no login page in this build");
    }
}
