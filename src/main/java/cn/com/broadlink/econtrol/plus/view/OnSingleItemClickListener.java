package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that passes on one click and drops the taps that follow it within half
 * a second, so a double tap does not open a screen twice.
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {
    private static final long MIN_INTERVAL = 500;
    private long mLastClick;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.uptimeMillis();
        if (mLastClick == 0 || now - mLastClick >= MIN_INTERVAL) {
            mLastClick = now;
            doOnClick(parent, view, position, id);
        }
    }

    public abstract void doOnClick(AdapterView<?> parent, View view, int position, long id);
}
