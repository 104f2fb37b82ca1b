/*
 * Shows the current family's scenes whose show flag reads "false", in a grid that reloads on every
 * resume. Outside edit mode a tap runs the scene. In edit mode admins open the editor from a tap
 * and can delete a scene from its icon after a confirm dialog. The right title button toggles
 * mEditStatus, which the click listener and the adapter's getView both read; the adapter writes
 * that same outer field. The DAOs are created lazily in loadData and reused by the adapter's
 * room-name lookup.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description :情景列表页
 */
public class SceneDisplayActivity extends TitleActivity {

    private GridView mSceneLisView;
    /**
     * Backs the grid; only modules that pass filterCommonUse are kept here.
     */
    private List<BLModuleInfo> mSceneModuleList = new ArrayList<BLModuleInfo>();
    private SceneListAdapter mSceneListAdapter;
    private BLModulePresenter mBLModulePresenter;
    /**
     * Read by the item click listener and by getView; toggled by the right button.
     */
    private boolean mEditStatus = false;
    /**
     * Created in the first loadData; until then getRoomName returns null and rows show the
     * whole-family label.
     */
    private BLRoomInfoDao mBLRoomInfoDao = null;
    private BLModuleInfoDao mBLModuleInfoDao = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_display);
        setTitle(R.string.str_home_scene_un_common_used);
        setBackWhiteVisible();
        findView();
        setListener();
        // The presenter takes the family as it stands at creation time.
        mBLModulePresenter = new BLModulePresenter(this,
                HomePageActivity.mBlFamilyInfo, getHelper());
        mSceneListAdapter = new SceneListAdapter();
        mSceneLisView.setAdapter(mSceneListAdapter);
    }

    private void findView() {
        mSceneLisView = (GridView) findViewById(R.id.scene_listview);
    }

    private void loadData() {

        try {
            // Returns before the list is cleared, so with no family the grid keeps whatever it
            // already showed.
            if (null == HomePageActivity.mBlFamilyInfo) {
                return;
            }
            if (mBLRoomInfoDao == null) {
                mBLRoomInfoDao = new BLRoomInfoDao(getHelper());
            }

            if (mBLModuleInfoDao == null) {
                mBLModuleInfoDao = new BLModuleInfoDao(getHelper());
            }

            // Clearing then refilling keeps repeated resumes from duplicating scenes.
            mSceneModuleList.clear();
            List<BLModuleInfo> sceneList = mBLModuleInfoDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5);
            mSceneModuleList.addAll(filterCommonUse(sceneList));
            mSceneListAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows edits made in SceneEditActivity once the user returns.
        loadData();
    }

    /**
     * Keeps a module only if its show flag reads exactly "false", so null or any other value drops
     * it. For example, flags "true", "false" and null keep only the second module.
     */
    private List<BLModuleInfo> filterCommonUse(List<BLModuleInfo> moduleList) {
        List<BLModuleInfo> mFamilyModuleList = new ArrayList<BLModuleInfo>();

        for (BLModuleInfo blModuleInfo : moduleList) {
            String value = BLModuleUtils.readSceneShow(blModuleInfo.getExtend());
            if ("false".equals(value)) {
                mFamilyModuleList.add(blModuleInfo);
            }
        }
        return mFamilyModuleList;
    }

    private void setListener() {

        mSceneLisView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode, non-admins get a no-permission alert and admins open the editor.
                // Otherwise the tap executes the scene.
                if (mEditStatus) {
                    if (!BLCheckFamilyLocUtils.getInstance(SceneDisplayActivity.this).isFamilyAdmin()) {
                        BLAlert.showDilog(SceneDisplayActivity.this,
                                0, R.string.tip_no_perm_to_add_scene,
                                R.string.str_common_sure, 0, null);
                    } else {
                        toEditModuleInfoActivity(mSceneModuleList.get(position));
                    }
                } else {
                    executeScene(mSceneModuleList.get(position));
                }
            }
        });

        // Each press flips edit mode and swaps the button label between edit and done.
        setRightButtonOnClickListener(R.string.str_common_edit, getResources().getColor(R.color.e7e7e7), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!getEditStatus()) {
                    setEditStatus(true);
                    setRightButtonText(R.string.str_done);
                } else {
                    setEditStatus(false);
                    setRightButtonText(R.string.str_common_edit);
                }
            }
        });
    }

    /**
     * Both the field and the adapter are updated; the adapter's setter writes the same field and
     * redraws the rows.
     */
    public void setEditStatus(boolean editStatus) {
        this.mEditStatus = editStatus;
        mSceneListAdapter.setEditStatus(editStatus);
    }

    public boolean getEditStatus() {
        return mEditStatus;
    }

    private class SceneListAdapter extends BaseAdapter {
        private BLImageLoaderUtils mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(SceneDisplayActivity.this);

        public SceneListAdapter() {
        }

        public void setEditStatus(boolean editStatus) {
            mEditStatus = editStatus;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mSceneModuleList.size();
        }

        @Override
        public BLModuleInfo getItem(int position) {
            return mSceneModuleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_list_item_layout, null);
                holder.sceneIconView = (ImageView) convertView.findViewById(R.id.scene_icon_view);
                holder.sceneNameView = (TextView) convertView.findViewById(R.id.scene_name_view);
                holder.sceneDeleteView = (ImageView) convertView.findViewById(R.id.sene_delete_view);
                holder.sceneRoomView = (TextView) convertView.findViewById(R.id.scene_room_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon carries its position as a tag, which the loader callbacks read back from
            // the view.
            holder.sceneIconView.setTag(Integer.valueOf(position));

            holder.sceneNameView.setText(getItem(position) != null ? getItem(position).getName() : null);
            // Delete icons show only in edit mode; INVISIBLE keeps their space so the cell layout
            // does not shift.
            holder.sceneDeleteView.setVisibility(mEditStatus ? View.VISIBLE : View.INVISIBLE);
            // A new listener is set on every bind so a recycled cell deletes the scene at its
            // current position.
            holder.sceneDeleteView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    deleteSceneAlert(mSceneModuleList.get(position));
                }
            });

            // Rows show the room's name when the scene has a room id that is found in the
            // database, and the whole-family label otherwise.
            if (getItem(position) != null && !TextUtils.isEmpty(getItem(position).getRoomId())) {
                String roomName = getRoomName(getItem(position).getRoomId());
                holder.sceneRoomView.setText(TextUtils.isEmpty(roomName) ? getString(R.string.str_place_whole_family) : roomName);
            } else {
                holder.sceneRoomView.setText(getString(R.string.str_place_whole_family));
            }

            // A null bitmap or a failed load both fall back to the default scene icon.
            mBlImageLoaderUtils.displayImage(getItem(position) != null ? getItem(position).getIconPath() : null,
                    holder.sceneIconView, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            Integer index = (Integer) view.getTag();
                            if (loadedImage == null) {
                                ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            Integer index = (Integer) view.getTag();
                            ((ImageView) view).setImageResource(R.drawable.scene_default_icon);
                        }
                    });
            return convertView;
        }

        /**
         * Queries the database on each bind and returns null when the DAO is not ready, the room
         * is missing or the query throws.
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

        private class ViewHolder {
            ImageView sceneIconView;
            TextView sceneNameView;
            ImageView sceneDeleteView;
            TextView sceneRoomView;
        }
    }

    /**
     * Runs the scene only if it has at least one device. Any exception, including a failed query,
     * is logged and nothing runs.
     */
    private void executeScene(BLModuleInfo moduleInfo) {
        try {
            // A new DAO is created on every execution rather than cached like the room and module
            // DAOs.
            BLModuleDevTableDao moduleDevDao = new BLModuleDevTableDao(getHelper());
            List<BLModuleDevInfo> moduDevList = moduleDevDao.queryModuleDevList(moduleInfo.getModuleId());
            if (!moduDevList.isEmpty()) {
                BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
                sceneExecutAlert.executeScene(this, moduleInfo.getName(), moduDevList, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 进入编辑页
     */
    private void toEditModuleInfoActivity(BLModuleInfo moduleInfo) {
        Intent intent = new Intent();
        // The editor receives the module as INTENT_MODEL; the grid picks up changes in onResume
        // when the user comes back.
        intent.putExtra("INTENT_MODEL", moduleInfo);
        intent.setClass(this, SceneEditActivity.class);
        startActivity(intent);

    }

    private void deleteSceneAlert(final BLModuleInfo sceneModule) {
        // Deletion happens only on the positive button; cancel leaves the scene untouched.
        BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_appliances_confirm_delete, sceneModule.getName()), getString(R.string.str_common_sure),
                getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        deleteScene(sceneModule);
                    }
                });
    }

    /**
     * 删除情景
     */
    private void deleteScene(BLModuleInfo moduleInfo) {
        // When the family data changes, onFamilyDataUpdate reloads the whole list from the
        // database. onDeleteSuccess drops the matching entry from the in-memory list with
        // List.remove and redraws without querying.
        mBLModulePresenter.deleteModule(moduleInfo, new BLModuleModel.DeleteInterfacer() {
            @Override
            public void onFamilyDataUpdate() {
                loadData();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo blModuleInfo, BLDeviceInfo deviceInfo) {
                mSceneModuleList.remove(blModuleInfo);
                mSceneListAdapter.notifyDataSetChanged();
            }
        });
    }
}
