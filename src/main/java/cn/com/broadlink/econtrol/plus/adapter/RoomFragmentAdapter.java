package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.ModuleFragment;

import java.util.List;

/**
 * The home page's room pages: one {@link ModuleFragment} per entry of the room list the home
 * page keeps (and refills in place). Page i shows the modules of room i, under its name.
 */
public class RoomFragmentAdapter extends FragmentStatePagerAdapter {

    private final List<BLRoomInfo> mRoomList;
    private final SparseArray<BaseFragment> mFragments = new SparseArray<>();

    /**
     * @param context the home page (the pages take the family shown from it)
     */
    public RoomFragmentAdapter(FragmentManager fm, Context context, List<BLRoomInfo> roomList) {
        super(fm);
        mRoomList = roomList;
    }

    @Override
    public Fragment getItem(int position) {
        ModuleFragment fragment = new ModuleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("INTENT_ROOM", mRoomList.get(position));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof BaseFragment) {
            mFragments.put(position, (BaseFragment) item);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mRoomList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mRoomList.get(position).getName();
    }

    /**
     * Every page is rebuilt when the list changes, so the pages follow a new family or room list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The page's fragment while it exists, otherwise null.
     */
    public BaseFragment getFragment(int position) {
        return mFragments.get(position);
    }

    /**
     * Whether the page's content can still scroll in the direction given.
     */
    public boolean canScrollVertically(int position, int direction) {
        BaseFragment fragment = getFragment(position);
        return fragment != null && fragment.canScrollVertically(direction);
    }

    /**
     * The room list (already refilled by the caller) now belongs to this family; the pages read
     * the family shown from the home page when they are rebuilt.
     */
    public void notifyDataSetChanged(BLFamilyInfo familyInfo) {
        notifyDataSetChanged();
    }
}
