/*
 * The device tab of the home page. It puts a room-name tab strip above a ViewPager whose
 * RoomFragmentAdapter shows one page per room. Both read the same mRoomList. refreshRoomList fills
 * that list with the rooms to show for HomePageActivity.mBlFamilyInfo, each time the fragment
 * resumes or is shown again, and then tells the adapter and the strip to redraw.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomFragmentAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The home page's device tab: the family's modules by room, one {@link ModuleFragment} page per
 * room of the family shown, under a strip of the room names.
 */
public class FamilyDeviceListFragment extends BaseFragment {

    /**
     * Shared with mRoomFragmentAdapter, which keeps this very list; it is changed here in place
     * and never replaced.
     */
    private final List<BLRoomInfo> mRoomList = new ArrayList<>();
    private RoomFragmentAdapter mRoomFragmentAdapter;
    private PagerSlidingTabStrip mRoomTabView;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        mRoomTabView = new PagerSlidingTabStrip(getActivity());
        mRoomTabView.setTextSelectColor(Color.parseColor("#222222"));
        mRoomTabView.setTextColor(Color.parseColor("#999999"));
        layout.addView(mRoomTabView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                BLCommonUtils.dip2px(getActivity(), 45)));

        ViewPager roomViewPager = new ViewPager(getActivity());
        // A ViewPager that holds fragment pages needs a view id to host them in, and a view built
        // in code has none until it is given one; generateViewId requires API 17.
        roomViewPager.setId(View.generateViewId());
        layout.addView(roomViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Child fragment manager, because the room pages live inside this fragment.
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), getActivity(), mRoomList);
        roomViewPager.setAdapter(mRoomFragmentAdapter);
        mRoomTabView.setViewPager(roomViewPager);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRoomList();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshRoomList();
        }
    }

    private void refreshRoomList() {
        // onHiddenChanged can come before the view has been built; without this guard the adapter
        // and the tab strip below would still be null.
        if (mRoomFragmentAdapter == null) {
            return;
        }
        mRoomList.clear();
        // With no family shown, the list stays empty and the pager shows no rooms.
        if (HomePageActivity.mBlFamilyInfo != null) {
            try {
                mRoomList.addAll(new FamilyRoomRelationDao(getHelper()).queryShowRoomList(HomePageActivity.mBlFamilyInfo.getFamilyId()));
            } catch (SQLException e) {
                // On a failed query the list stays empty or partly filled, and the error is only
                // logged.
                BLLog.e("FamilyDeviceListFragment", "room query failed: " + e.getMessage());
            }
        }
        // The adapter is told first, so that the strip, which reads its titles from the pager's
        // adapter, sees the new room count.
        mRoomFragmentAdapter.notifyDataSetChanged(HomePageActivity.mBlFamilyInfo);
        mRoomTabView.notifyDataSetChanged();
    }
}
