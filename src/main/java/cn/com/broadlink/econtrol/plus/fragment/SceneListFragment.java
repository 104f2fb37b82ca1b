/*
 * Shows the current family's scenes in a grid backed by two lists: mSceneCacheList holds every
 * scene from the last database load, and mSceneModuleList holds the subset actually drawn,
 * filtered either by each scene's show flag or by the search text. loadData refills both lists on
 * creation, on resume, when the fragment is unhidden and after the presenter reports changed
 * family data; refreshSceneListView then redraws the grid and reports the drawn count to an
 * optional listener. In normal mode the adapter appends two extra cells after the scenes, one
 * opening SceneDisplayActivity and one opening SceneEditActivity for family admins, while tapping
 * a scene runs it. Edit mode drops those cells, opens the editor on tap and shows a delete icon
 * that asks for confirmation and then deletes through BLModulePresenter.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneDisplayActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.norvidor.lib.imageloader.core.assist.FailReason;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.norvidor.lib.imageloader.download.HttpHeaderFactoryer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SceneListFragment extends BaseFragment {

    private GridView               mSceneLisView;
    /**
     * Scenes currently drawn; adapter positions 0 to size-1 map straight onto this list, and the
     * adapter reads it directly rather than holding a copy.
     */
    private List<BLModuleInfo>     mSceneModuleList  = new ArrayList<BLModuleInfo>();
    private BLRoomInfoDao          mBLRoomInfoDao;
    /**
     * Mirrored into the adapter by setEditStatus; the item click handler reads this copy.
     */
    private boolean                mEditStatus       = false;
    private SceneListAdapter       mSceneListAdapter;
    private BLModulePresenter      mBLModulePresenter;
    /**
     * Every scene from the last load, hidden ones included; search filters from here, so clearing
     * the query restores the list without querying the database again.
     */
    private List<BLModuleInfo>     mSceneCacheList   = new ArrayList<BLModuleInfo>();
    private EditText               mEditText;
    private ImageView              mClearButton;
    private OnModuleDataListener   mOnModuleDataListener;

    /**
     * Receives the number of drawn scenes, never counting the two extra cells, after every
     * refresh.
     */
    public interface OnModuleDataListener {
        void getModuleListSize(int moduleSize);
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.scene_list_layout, container, false);
        findView(view);
        setListener();
        mBLModulePresenter = new BLModulePresenter(getActivity(), HomePageActivity.mBlFamilyInfo, getHelper());
        // The adapter exists only from here on, so setEditStatus and any refresh must not run
        // before setContentView; loadData just below already relies on it.
        mSceneListAdapter = new SceneListAdapter();
        mSceneLisView.setAdapter(mSceneListAdapter);
        loadData();
        return view;
    }

    private void findView(View view) {

        mSceneLisView = (GridView) view.findViewById(R.id.scene_listview);
        mEditText = (EditText) view.findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) view.findViewById(R.id.iv_clear);

    }

    private void setListener() {

        mSceneLisView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View listView, int position, long id) {

                // In edit mode the adapter has no extra cells, so every position indexes
                // mSceneModuleList.
                if (getEditStatus()) {
                    if (!BLCheckFamilyLocUtils.getInstance((BaseActivity) getContext()).isFamilyAdmin()) {
                        BLAlert.showDilog(getActivity(), 0, R.string.tip_no_perm_to_add_scene, R.string.str_common_sure, 0, null);
                    } else {
                        toEditModuleInfoActivity(mSceneModuleList.get(position));
                    }
                } else {
                    // Positions below the list size are scenes. With 3 scenes in normal mode the
                    // count is 5, so position 3 reaches the display entry and 4 the add entry; in
                    // search mode the count is 3 and only this branch is reached.
                    if (position < mSceneModuleList.size()) {
                        executeScene(mSceneModuleList.get(position));
                    } else if (position == mSceneModuleList.size()) {

                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SceneDisplayActivity.class);
                        startActivity(intent);
                    } else {
                        // Adding a scene is limited to family admins; anyone else gets an alert
                        // instead.
                        if (!BLCheckFamilyLocUtils.getInstance((BaseActivity) getContext()).isFamilyAdmin()) {
                            BLAlert.showDilog(getActivity(), 0, R.string.tip_no_perm_to_add_scene, R.string.str_common_sure, 0, null);
                        } else {

                            Intent intent = new Intent();
                            intent.setClass(getActivity(), SceneEditActivity.class);
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke rebuilds the drawn list from the cache.
                onSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear button is visible only while the box holds text.
                if (s.length() != 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.GONE);
                }
            }
        });

        mClearButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Clearing the text fires onTextChanged with an empty string, which restores the
                // unfiltered list and the two extra cells.
                mEditText.setText(null);
            }
        });

    }

    /**
     * A non-empty query matches names case-sensitively by substring, hidden scenes included, and
     * drops the extra cells. An empty query keeps every scene whose show flag is not exactly
     * "false".
     */
    private void onSearch(String str) {

        // The drawn list is rebuilt from scratch on every call; mSceneCacheList is never changed
        // here.
        mSceneModuleList.clear();
        if (!TextUtils.isEmpty(str)) {
            for (BLModuleInfo blModuleInfo : mSceneCacheList) {
                if (!TextUtils.isEmpty(blModuleInfo.getName())) {
                    if (blModuleInfo.getName().contains(str)) {
                        mSceneModuleList.add(blModuleInfo);
                    }
                }
            }
            // setSearchStatus does not notify the adapter itself; the refresh at the end redraws
            // with the new cell count.
            mSceneListAdapter.setSearchStatus(true);
        } else {
            for (BLModuleInfo blModuleInfo : mSceneCacheList) {
                if (!"false".equals(BLModuleUtils.readSceneShow(blModuleInfo.getExtend()))) {
                    mSceneModuleList.add(blModuleInfo);
                }
            }
            mSceneListAdapter.setSearchStatus(false);
        }

        refreshSceneListView();

    }

    private void toEditModuleInfoActivity(BLModuleInfo module) {

        Intent intent = new Intent();
        // The whole scene is passed under INTENT_MODEL; the add cell starts the same activity
        // without this extra.
        intent.putExtra("INTENT_MODEL", module);
        intent.setClass(getActivity(), SceneEditActivity.class);
        startActivity(intent);
    }

    /**
     * Requires the adapter from setContentView; the adapter's copy changes the cell count and
     * redraws at once.
     */
    public void setEditStatus(boolean status) {

        mEditStatus = status;
        mSceneListAdapter.setEditStatus(status);
    }

    public boolean getEditStatus() {

        return mEditStatus;
    }

    /**
     * Runs only scenes with at least one stored device entry. Database and execution errors are
     * logged and nothing runs.
     */
    private void executeScene(BLModuleInfo scene) {

        try {
            List<BLModuleDevInfo> conditions = new BLModuleDevTableDao(getHelper()).queryModuleDevList(scene.getModuleId());

            if (!conditions.isEmpty()) {
                new BLSceneExecutAlert().executeScene(getActivity(), scene.getName(), conditions, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // Reloads when the fragment becomes visible again, so the grid matches the database.
        if (!hidden) {
            loadData();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloads on every resume, so the grid reflects the database each time the fragment
        // returns to the foreground.
        loadData();
    }

    private void loadData() {

        try {
            // Without a current family nothing is loaded and both lists keep their previous
            // contents.
            if (HomePageActivity.mBlFamilyInfo == null) {
                return;
            }
            // The room DAO is created here; until the first load reaches this line, getRoomName
            // returns null and cells show the whole-family label.
            mBLRoomInfoDao = new BLRoomInfoDao(getHelper());
            mSceneModuleList.clear();
            mSceneCacheList.clear();
            // Queries the family's modules with the fixed second argument 5; a null result leaves
            // both lists empty, which still gets refreshed below.
            List<BLModuleInfo> list = new BLModuleInfoDao(getHelper()).queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(),
                    5);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Scenes whose show flag reads exactly "false" go only into the cache, so they
                    // appear only through a search.
                    if (!"false".equals(BLModuleUtils.readSceneShow(list.get(i).getExtend()))) {
                        mSceneModuleList.add(list.get(i));
                    }
                }
            }
            if (list != null) {
                mSceneCacheList.addAll(list);
            }
            refreshSceneListView();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void deleteSceneAlert(final BLModuleInfo sceneModule) {

        // Confirmation dialog naming the scene; deletion starts only from the positive button.
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), getString(R.string.str_appliances_confirm_delete, sceneModule.getName()),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();

                        deleteScene(sceneModule);

                    }
                });
    }

    private void deleteScene(BLModuleInfo sceneModule) {

        // Deletion runs through the presenter; only its callbacks below touch the lists.
        mBLModulePresenter.deleteModule(sceneModule, new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo deviceInfo) {

                // Removed from both lists so neither a later search nor a cleared query can bring
                // the deleted scene back.
                mSceneModuleList.remove(module);
                mSceneCacheList.remove(module);
                refreshSceneListView();
            }

            @Override
            public void onFamilyDataUpdate() {

                // When the presenter reports changed family data, both lists are rebuilt from the
                // database instead.
                loadData();
            }
        });
    }

    /**
     * Reads the fragment's mSceneModuleList directly and adds two trailing cells only when neither
     * edit nor search mode is on.
     */
    private class SceneListAdapter extends BaseAdapter {

        private boolean            mEditStatus     = false;
        private boolean            mSearchStatus   = false;
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public SceneListAdapter() {

            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
            // Stores the logged-in user's id and session as the userid and loginsession headers in
            // HttpHeaderFactoryer, before any icon load from getView.
            HttpHeaderFactoryer.setHeader("userid", AppContents.getUserInfo().getUserId());
            HttpHeaderFactoryer.setHeader("loginsession", AppContents.getUserInfo().getSession());
        }

        public void setEditStatus(boolean status) {

            mEditStatus = status;
            super.notifyDataSetChanged();
        }

        /**
         * Changes the cell count without notifying; callers must refresh afterwards, as onSearch
         * does.
         */
        public void setSearchStatus(boolean status) {

            mSearchStatus = status;
        }

        @Override
        public int getCount() {

            if (mEditStatus || mSearchStatus) {
                return mSceneModuleList.size();
            } else {
                // 最后两项为特殊入口
                return mSceneModuleList.size() + 2;
            }
        }

        @Override
        public BLModuleInfo getItem(int position) {

            // The extra cells lie past the end of the list and map to null, which getView treats
            // as having no name, room or icon path.
            return position >= mSceneModuleList.size() ? null : mSceneModuleList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Clicks and deletes work from positions, so every cell reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.scene_list_item_layout, null);
                holder.sceneIconView = (ImageView) convertView.findViewById(R.id.scene_icon_view);
                holder.sceneNameView = (TextView) convertView.findViewById(R.id.scene_name_view);
                holder.sceneDeleteView = (ImageView) convertView.findViewById(R.id.sene_delete_view);
                holder.sceneRoomView = (TextView) convertView.findViewById(R.id.scene_room_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is kept on the icon view so the asynchronous image callbacks can tell
            // which cell finished loading and pick the right fallback picture.
            holder.sceneIconView.setTag(position);
            holder.sceneNameView.setText(getItem(position) != null ? getItem(position).getName() : null);
            holder.sceneDeleteView.setVisibility(mEditStatus ? View.VISIBLE : View.INVISIBLE);
            // A new listener is bound on every call so a recycled row deletes the scene at its
            // current position; the icon is visible only in edit mode, where every position is a
            // scene.
            holder.sceneDeleteView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {

                    deleteSceneAlert(mSceneModuleList.get(position));
                }
            });
            // In normal mode the second-to-last cell gets a fixed label in place of a scene name;
            // with 3 scenes the count is 5 and this is position 3.
            if (!mEditStatus && !mSearchStatus && position == getCount() - 2) {
                holder.sceneNameView.setText(R.string.str_home_scene_un_common_used);
            }
            // Room label: blank for both extra cells, otherwise the room's name, falling back to
            // the whole-family label when the scene has no room id or the lookup yields nothing.
            if (!mEditStatus && !mSearchStatus && (position == getCount() - 1 || position == getCount() - 2)) {
                holder.sceneRoomView.setText("");
            } else if (getItem(position) != null&&!TextUtils.isEmpty(getItem(position).getRoomId())) {
                String roomName = getRoomName(getItem(position).getRoomId());
                holder.sceneRoomView.setText(TextUtils.isEmpty(roomName) ? getString(R.string.str_place_whole_family) : roomName);
            } else {
                holder.sceneRoomView.setText(getString(R.string.str_place_whole_family));
            }
            // Extra cells have no path; the callbacks choose their picture from the tagged
            // position.
            mBlImageLoaderUtils.displayImage(getItem(position) != null ? getItem(position).getIconPath() : null, holder.sceneIconView,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Integer integer = (Integer) view.getTag();
                            // A finished load without a bitmap falls back to the scene icon, then
                            // the two extra cells override it with their own pictures.
                            if (loadedImage == null) {
                                ImageView display = (ImageView) view;
                                display.setImageResource(R.drawable.scene_default_icon);
                                if (!mEditStatus && !mSearchStatus && integer == getCount() - 2) {
                                    display.setImageResource(R.drawable.default_module_icon);
                                }
                                if (!mEditStatus && !mSearchStatus && integer == getCount() - 1) {
                                    display.setImageResource(R.drawable.add_plus);
                                }

                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            super.onLoadingFailed(imageUri, view, failReason);
                            Integer integer = (Integer) view.getTag();
                            // On failure the second-to-last cell gets the module icon, the last
                            // cell the plus icon and any scene cell the scene default; the else-if
                            // condition keeps the second-to-last cell from being overwritten.
                            if (!mEditStatus && !mSearchStatus && integer == getCount() - 2) {
                                ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                            }
                            if (!mEditStatus && !mSearchStatus && integer == getCount() - 1) {
                                ((ImageView) view).setImageResource(R.drawable.add_plus);
                            } else if (mEditStatus || mSearchStatus || integer != getCount() - 2) {
                                ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                            }
                        }
                    });

            return convertView;
        }

        /**
         * Looks the room up by id; returns null when the DAO is not yet created, the room is
         * missing or the query fails.
         */
        private String getRoomName(String roomId) {

            try {
                if (mBLRoomInfoDao != null) {
                    BLRoomInfo roomInfo = mBLRoomInfoDao.queryForId(roomId);
                    if (roomInfo != null) {
                        return roomInfo.getName();

                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Kept on each inflated row through setTag so recycled rows skip findViewById.
         */
        private class ViewHolder {

            ImageView sceneIconView;
            TextView  sceneNameView;
            ImageView sceneDeleteView;
            TextView  sceneRoomView;
        }

    }

    /**
     * Single point that reports the drawn count and redraws; called after every change to
     * mSceneModuleList.
     */
    private void refreshSceneListView() {
        
        if (mOnModuleDataListener != null) {

            mOnModuleDataListener.getModuleListSize(mSceneModuleList.size());
        }
        mSceneListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Only one listener is held; setting another replaces it.
     */
    public void setModuleListDataListener (OnModuleDataListener listener) {
        
        mOnModuleDataListener = listener;
    }
    
    public void removeModuleListDataListener () {
        
        if (mOnModuleDataListener != null) {
            mOnModuleDataListener = null;
        }
    }
}
