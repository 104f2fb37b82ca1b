package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that acts on a double tap: a second click within 500 ms of the first. A single
 * click does nothing.
 */
public abstract class OnDoubleClickListener implements View.OnClickListener {
    private static final long MAX_INTERVAL = 500;
    private long mLastClick;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClick != 0 && now - mLastClick <= MAX_INTERVAL) {
            mLastClick = 0;
            doDoubleOnClick(v);
        } else {
            mLastClick = now;
        }
    }

    public abstract void doDoubleOnClick(View v);
}
