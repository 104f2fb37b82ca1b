package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base of the app's screens: registers itself in the application's activity list (so
 * {@link EControlApplication#finish()} can close every screen), tints the status bar, and hands
 * out the shared ORMLite {@link DatabaseHelper}, released again when the screen is destroyed.
 */
public class BaseActivity extends FragmentActivity {

    public EControlApplication mApplication;

    public SystemBarTintManager mSystemBarTintManager;

    private DatabaseHelper mDatabaseHelper;

    /** Kept for the screens that switch it; this build has no swipe-to-go-back gesture. */
    private boolean mSwipeBackEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (EControlApplication) getApplication();
        mApplication.mActivityList.add(this);

        mSystemBarTintManager = new SystemBarTintManager(this);
        mSystemBarTintManager.setStatusBarTintEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApplication.mActivityList.remove(this);
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * The app's database helper, opened on first use and released in onDestroy.
     */
    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Leaves the screen. Subclasses override it to clean up first.
     */
    protected void back() {
        finish();
    }

    /**
     * Back first pops a fragment pushed with addToBackStack, otherwise it runs {@link #back()}.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            back();
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    public boolean isSwipeBackEnable() {
        return mSwipeBackEnable;
    }


}
