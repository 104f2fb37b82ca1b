package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on one click and drops the taps that follow it within half a
 * second, so a double tap does not run the action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private long mLastClick;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (mLastClick == 0 || now - mLastClick >= MIN_INTERVAL) {
            mLastClick = now;
            doOnClick(v);
        }
    }

    public abstract void doOnClick(View v);
}
