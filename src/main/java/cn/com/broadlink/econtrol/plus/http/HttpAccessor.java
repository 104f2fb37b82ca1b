package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLLog;

/**
 * An {@link HttpBaseAccessor} that parses answers: subclasses log each answer while JSON logging
 * is on (see {@link #enableJsonLog(boolean)}).
 */
public abstract class HttpAccessor extends HttpBaseAccessor {

    private static final String TAG = HttpAccessor.class.getName();

    private boolean mEnableJsonLog = true;

    public HttpAccessor(Context context, int method) {
        super(context, method);
    }

    /**
     * Whether each answer is written to the log.
     */
    public void enableJsonLog(boolean enable) {
        mEnableJsonLog = enable;
    }

    public boolean isJsonLogEnabled() {
        return mEnableJsonLog;
    }

    @Override
    protected void onException(Exception e) {
        BLLog.e(TAG, String.valueOf(e));
    }
}
