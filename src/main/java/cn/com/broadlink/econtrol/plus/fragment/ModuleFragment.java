/*
 * Shows the modules of one room, or of the whole family when no room is passed, in a two-column
 * drag grid, keeping only modules with a non-empty app tag. onResume reloads the list from the
 * database, and device-status events from EventBus find the matching module and redraw just that
 * cell. intoDrag starts reordering and a back press ends it: the on-screen order is written into
 * each module's order index and uploaded by EditModuleOderTask, whose result updates local data or
 * offers a retry. Deletions go through a confirm dialog and then the presenter, and both of its
 * callbacks reload the grid and the parent's room list.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.ModuleAdapter;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.MessageDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.DragGridView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ModuleFragment extends BaseFragment implements ModuleAdapter.OnItemControlListener {

    /**
     * Null when no "INTENT_ROOM" argument was given, in which case loadModuleData queries with a
     * null room id.
     */
    private BLRoomInfo          mRoomInfo;
    private HomePageActivity    mHomePageActivity;
    private BLFamilyInfo        mFamilyInfo;
    private ModuleAdapter       mModuleAdapter;
    /**
     * The same list instance is handed to the adapter and never reassigned, so every reload clears
     * and refills it in place.
     */
    private List<BLModuleInfo>  mModuleList = new ArrayList<BLModuleInfo>();

    private DragGridView        mModuleGridView;
    private BLModuleDevPresenter  mBLModuleDevPresenter;
    private BLModulePresenter   mModulePresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so status events keep arriving while the
        // fragment is paused or hidden.
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mRoomInfo = (BLRoomInfo) bundle.getSerializable("INTENT_ROOM");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.room_module_list_layout, container, false);
        mHomePageActivity = (HomePageActivity) getActivity();
        // Taken from a static field of HomePageActivity; if it is null, loadModuleData returns
        // without touching the list.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo ;
        mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
        mModulePresenter = new BLModulePresenter(getActivity(), mFamilyInfo, getHelper());
        findView(root);
        setListener();
        // Built after findView so the grid exists to receive the adapter.
        mModuleAdapter = new ModuleAdapter(mHomePageActivity, getHelper(), this, mModuleList);
        mModuleGridView.setAdapter(mModuleAdapter);
        mModuleGridView.setLongDragEnable(true);
        mModuleGridView.setNumColumns(2);
        return root;
    }

    private void findView(View root) {
        mModuleGridView = (DragGridView) root.findViewById(R.id.module_gridview);
    }

    private void setListener() {
        mModuleGridView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so the refresh runs only on the first draw pass; returning
                // true lets that draw go ahead.
                mModuleGridView.getViewTreeObserver().removeOnPreDrawListener(this);
                mModuleGridView.notifyDataSetChanged();
                return true;
            }
        });

        mModuleGridView.setOnDragListener(new DragGridView.OnDragListener() {

            @Override
            public void onDrage(boolean isDrag) {
                // Keeps the adapter's drag flag in step with the grid; onDeviceStatusChangedEvent
                // reads it through isDrage to skip per-cell updates while dragging.
                mModuleAdapter.setDrag(isDrag);
            }
        });
    }

    private void loadModuleData() {
        if (mFamilyInfo == null) {
            return;
        }
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            // Cleared before the query runs, so the adapter's list is refilled from scratch on
            // every load.
            mModuleList.clear();
            List<BLModuleInfo> tempList = new ArrayList<BLModuleInfo>();
            tempList.addAll(moduleInfoDao.queryHomeShowModuleList(mFamilyInfo.getFamilyId(), mRoomInfo != null ? mRoomInfo.getRoomId() : null));
            for(BLModuleInfo module : tempList) {
                // Modules for which BLModuleUtils.readAppTag returns null or an empty string are
                // dropped from the grid.
                if (!TextUtils.isEmpty(BLModuleUtils.readAppTag(module))) {
                    mModuleList.add(module);
                }
            }
            
            mModuleGridView.invalidate();
            mModuleAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing a fragment does not trigger onPause or onResume, so the adapter is
        // paused and resumed here too.
        if (hidden) {
            mModuleAdapter.onPause();
        } else {
            mModuleAdapter.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before resuming the adapter, so it resumes on the fresh list.
        loadModuleData();
        mModuleAdapter.onResume();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStatusChangedEvent(MessageDeviceStatusInfo info) {
        // Stays -1 when no module matches; the first match wins because of the break.
        int index = -1;
        for (int i = 0; i < mModuleList.size(); i++) {
            // Short ids match the module id; full-length ids match the sub-device or the device
            if ((info.getDeviceId().length() < 32)
                    ? info.getDeviceId().equals(mModuleList.get(i).getModuleId())
                    : ((!TextUtils.isEmpty(mModuleList.get(i).getSubDevId())) ? info.getDeviceId().equals(
                            mModuleList.get(i).getSubDevId()) : info.getDeviceId().equals(mModuleList.get(i).getDid()))) {
                index = i;
                break;
            }
        }

        // Per-cell updates are dropped while dragging, and also when no module matched.
        if (!mModuleAdapter.isDrage() && (index >= 0)) {
            mModuleAdapter.updateItemView(mModuleGridView, index, info);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mModuleAdapter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemDeleteClick(int position) {
        deleteModuHint(position);
    }

    @Override
    public void onItemOpenClick(View view, int position) {
        BLModuleInfo info = mModuleList.get(position);
        // Passes along the state the adapter currently holds for this module id.
        mBLModuleDevPresenter.clickModule(view, info, mRoomInfo, mModuleAdapter.queryModuleState(info.getModuleId()));
    }

    @Override
    public void onShortcutClick(int position, List<String> closeDevList, boolean ctrlState) {
        BLModuleInfo info = mModuleList.get(position);
        mModulePresenter.shortcutPowerCtrl(closeDevList, ctrlState, info);
    }

    /**
     * 进入拖拽
     */
    public void intoDrag() {
        // Public entry point for starting reorder mode from outside this fragment.
        mModuleGridView.inToDrag(View.GONE);
        mModuleAdapter.setDrag(true);
    }

    /**
     * 将内存中的顺序信息更新并且提交服务器
     * 
     */
    private void existDrag() {
        // With no modules there is nothing to save, so the grid just leaves drag mode; otherwise
        // the task leaves it only after a successful upload.
        if (!mModuleList.isEmpty()) {
            new EditModuleOderTask().execute();
        } else {
            mModuleGridView.existDrag(View.VISIBLE);
        }
    }

    public int getModuleSize() {
        return mModuleList.size();
    }

    /**
     * 退出编辑拖拽，但是不更新数据
     */
    public void existDragWithOutSave() {
        // Does nothing on an empty list; otherwise it re-queries the database, which throws away
        // the unsaved in-memory order.
        if (!mModuleList.isEmpty()) {
            mModuleGridView.existDrag(View.VISIBLE);
            loadModuleData();
        }
    }

    public boolean isDrag() {
        return mModuleGridView.isDrag();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press was used to finish dragging.
        boolean drag = mModuleGridView.isDrag();
        if (drag) {
            existDrag();
        }
        return drag;
    }

    private void deleteModuHint(final int position) {
        String title = getString(R.string.str_appliances_device_delete);
        final BLModuleInfo moduleInfo = mModuleList.get(position);
        // The gateway warning is shown only for plain device modules: one with a did, no
        // sub-device id and type T_DEVICE, whose profile BLDevSrvConstans.isGetway accepts.
        if (!TextUtils.isEmpty(moduleInfo.getDid()) && TextUtils.isEmpty(moduleInfo.getSubDevId())
                && (moduleInfo.getType() == BLModuleType.T_DEVICE)) {
            BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(moduleInfo.getDid());
            if (devProfileInfo != null && BLDevSrvConstans.isGetway(devProfileInfo)) {
                title = getString(R.string.str_delete_device_hint);
            }
        }
        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), title,
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // The module is read again by position when the user confirms, not
                        // captured when the dialog opens.
                        deleteModule(mModuleList.get(position));
                    }
                });
    }

    /**
     * Shows a saving dialog, renumbers and uploads the modules in the background, then stores the
     * result or asks whether to retry.
     */
    private class EditModuleOderTask extends AsyncTask<Void, Void, FamilyEditResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // Each module's order index becomes its current grid position; for example, the third
            // cell gets 2.
            for (int i = 0; i < mModuleList.size(); i++) {
                mModuleList.get(i).setOrderIndex(i);
            }
            BLModulePresenter modulePresenter = new BLModulePresenter(getActivity(), mFamilyInfo, getHelper());

            // The listener, called by the presenter on success, reloads the grid and puts the home
            // page's edit button back through setEditButtonIntoDrag.
            return modulePresenter.updateModuleList(mModuleList, new FamilyDataUpdateSingleTask.OnLoadListener() {

                @Override
                public void success() {
                    loadModuleData();
                    ((HomePageActivity) getActivity()).getHomePageFragment().setEditButtonIntoDrag();
                }
            });
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // A null result opens the retry dialog; a non-null result that is not a success only
            // closes the progress dialog and leaves the grid in drag mode.
            if (result != null) {
                if (result.isSuccess()) {
                    // The family takes the version returned by the server, then the family and the
                    // renumbered module rows are written locally.
                    mFamilyInfo.setVersion(result.getVersion());

                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                    try {
                        BLModuleInfoDao moduleDao = new BLModuleInfoDao(getHelper());
                        moduleDao.createOrUpdate(mModuleList);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Drag mode ends only once the save has been stored.
                    mModuleGridView.existDrag(View.VISIBLE);
                }
            } else {
                BLAlert.showDilog(getActivity(), R.string.str_common_hint, R.string.str_resave_content,
                        R.string.str_resave, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                // Retry runs the whole upload again, through existDrag.
                                existDrag();
                            }

                            @Override
                            public void onNegativeClick() {
                                existDragWithOutSave();
                            }
                        });
            }
        }
    }

    private void deleteModule(final BLModuleInfo module) {

        // Both callbacks do the same work: reload from the database, then refresh the parent's
        // room list.
        mModulePresenter.deleteModule(module, new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onFamilyDataUpdate() {
                loadModuleData();
                refreshParentList();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo) {
                loadModuleData();
                refreshParentList();
            }

        });
    }

    private void refreshParentList() {
        // Only a parent HomePageFragment is told; with any other host this does nothing.
        if (getParentFragment() instanceof HomePageFragment) {
            ((HomePageFragment) getParentFragment()).notifyRoomDataSetChanged();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Before the view exists, the fragment reports that it cannot scroll.
        if(mModuleGridView != null) {
            return mModuleGridView.canScrollVertically(direction);
        }
        return false;
    }
}
