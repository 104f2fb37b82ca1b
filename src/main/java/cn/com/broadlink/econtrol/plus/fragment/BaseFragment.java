package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's fragments. A subclass builds its view in {@link #setContentView}; the
 * application and a database helper (released in onDestroy) are at hand.
 */
public abstract class BaseFragment extends Fragment {

    public EControlApplication mApplication;

    private DatabaseHelper mDatabaseHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mApplication = EControlApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container, savedInstanceState);
    }

    /**
     * Builds and returns the fragment's view.
     */
    public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Lets the fragment handle the back key first.
     *
     * @return true when the fragment used it
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Whether the fragment's content can still scroll in the direction given (negative: up).
     * The home page asks this before it scrolls its own header.
     */
    public boolean canScrollVertically(int direction) {
        return false;
    }
}
