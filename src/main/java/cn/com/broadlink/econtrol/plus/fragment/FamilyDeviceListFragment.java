package cn.com.broadlink.econtrol.plus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

import java.util.ArrayList;

/**
 * The home page's device tab: the devices of the family shown, by name.
 */
public class FamilyDeviceListFragment extends BaseFragment {

    private ArrayAdapter<String> mAdapter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        TextView emptyView = new TextView(getActivity());
        emptyView.setText(R.string.screens_no_devices);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setEmptyView(emptyView);

        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(listView);
        layout.addView(emptyView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshList();
        }
    }

    private void refreshList() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.clear();
        if (mApplication.mBLDeviceManager != null) {
            for (BLDeviceInfo deviceInfo : mApplication.mBLDeviceManager.getDevList()) {
                mAdapter.add(deviceInfo.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }
}
