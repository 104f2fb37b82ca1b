/*
 * Lets the user pick a linked device for a scene step and returns that device with its commands to
 * the caller. onCreate reads the caller's extras, and initData asks the presenter for the device
 * list. The adapter is built on mModuleList, so each query callback refills that shared list and
 * refreshes the rows. Tapping a row, or getting a first match when a device id was passed in,
 * hands the module to the parameter screen through toEditModuleStatus. The chosen values come back
 * through onNewIntent, where try2ParseSelectDevResult packs them into mBLModuleDevInfo and closes
 * the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import com.alibaba.fastjson.JSON;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SceneSelectDevListActivity extends TitleActivity {

    private ListView            mModuleListView;
    /**
     * Index from the caller, defaulting to 0; it is echoed back unchanged as INTENT_INDEX in the
     * result.
     */
    private int                 mPosition;
    /**
     * When non-empty, this switches the screen to auto mode: the query is filtered by it, the
     * first match opens directly, the list is hidden, and the screen closes when the user returns
     * to it.
     */
    private String              mDid;
    private ArrayList<String>  mPidList;
    private ArrayList<String>  mProtocolList;
    /**
     * Caller class name. If it equals SceneEditActivity's name, initData runs the family-wide
     * query; onNewIntent overwrites it.
     */
    private String              mIntentClass;
    private DevLinkModel        mDevLinkPresenter;
    private BLFamilyInfo        mFamilyInfo;

    /**
     * SceneDevAdapter wraps this same list, so clearing and refilling it here changes what the
     * adapter shows once notifyDataSetChanged is called.
     */
    private List<BLModuleInfo> mModuleList             = new ArrayList<BLModuleInfo>();
    private boolean             mIsShouldAutoCLose = false;
    /**
     * Stays true until a module is handed to the parameter screen, so onResume does not auto-close
     * on the first resume after onCreate.
     */
    private boolean             mIsFirstIn     = true;
    /**
     * Result object. It starts as the caller's INTENT_OBJECT if one was given, is otherwise
     * created on parse, and is returned with its did, sdid and extend filled in.
     */
    private BLModuleDevInfo     mBLModuleDevInfo;
    private SceneDevAdapter     mSceneDevAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_select_dev_list_layout);
        setTitle(R.string.str_add_scene_add_appliances);
        setBackWhiteVisible();
        mPosition = getIntent().getIntExtra("INTENT_INDEX", 0);
        mDid = getIntent().getStringExtra("INTENT_ID");
        mPidList = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        mProtocolList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
        mIntentClass = getIntent().getStringExtra("INTENT_CLASS");
        mBLModuleDevInfo = (BLModuleDevInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        // Read from a static field, so the home page must have set it before this screen opens;
        // initData calls getFamilyId on it.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mDevLinkPresenter = new DevLinkPresenter();
        findView();
        initData();
        // With a device id passed in, the list is hidden and auto-close is armed, because the
        // query callback will open the first match by itself.
        if (!TextUtils.isEmpty(mDid)) {
            mIsShouldAutoCLose = true;
            mModuleListView.setVisibility(View.GONE);
        }
        initView();
    }

    private void findView() {
        mModuleListView = (ListView) findViewById(R.id.dev_listview);
        mModuleListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mModuleList directly, since the adapter was built on that
                // list.
                toEditModuleStatus(mModuleList.get(position));
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mIsFirstIn turns false only in toEditModuleStatus. In auto mode, the resume that follows
        // the return from the parameter screen closes this screen.
        if (mIsShouldAutoCLose && !mIsFirstIn) {
            back();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent carries the parameter screen's result. The caller class name is refreshed
        // before the result is parsed.
        mIntentClass = intent.getStringExtra("INTENT_CLASS");

        try2ParseSelectDevResult(intent);
    }

    /**
     * Picks the target from INTENT_MODEL first, then from INTENT_DEVICE. With neither present, it
     * returns without setting a result or closing the screen.
     */
    private void try2ParseSelectDevResult(Intent data) {
        if (null == mBLModuleDevInfo) {
            mBLModuleDevInfo = new BLModuleDevInfo();
        }

        String name = data.getStringExtra("INTENT_NAME");
        BLModuleInfo moduleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODEL");
        BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
        String did = null;
        String sdid = null;

        if (null != moduleInfo) {
            did = moduleInfo.getDid();
            sdid = moduleInfo.getSubDevId();
            mBLModuleDevInfo.setDid(did);
            mBLModuleDevInfo.setSdid(sdid);
        } else if (null != deviceInfo) {
            String pdid = deviceInfo.getPdid();
            did = deviceInfo.getDid();
            // A device with a parent id is a sub-device: the parent becomes did and the device's
            // own id becomes sdid. For example, pdid "P" and did "D" give did "P", sdid "D"; an
            // empty pdid gives did "D", sdid null.
            if (!TextUtils.isEmpty(pdid)) {
                did = pdid;
                sdid = deviceInfo.getDid();
            }
            mBLModuleDevInfo.setDid(did);
            mBLModuleDevInfo.setSdid(sdid);
        } else {
            return;
        }


        // Each BLStdData entry becomes one command parameter, with its params and vals appended. A
        // null list leaves the command list empty.
        ArrayList<BLStdData> dataList = (ArrayList<BLStdData>) data.getSerializableExtra("INTENT_DATA");
        BLCutomSceneCmdItemInfo devCtrItemInfo = new BLCutomSceneCmdItemInfo();
        devCtrItemInfo.setName(name);
        devCtrItemInfo.getCmdParamList().clear();
        if (null != dataList) {
            BLCustomSceneCmdParam cmdParam;
            for (BLStdData blStdData : dataList) {
                cmdParam = new BLCustomSceneCmdParam();
                cmdParam.getParams().addAll(blStdData.getParams());
                cmdParam.getVals().addAll(blStdData.getVals());
                devCtrItemInfo.getCmdParamList().add(cmdParam);
            }
        }

        // A result is set only when the first command has at least one param; otherwise the screen
        // still closes below, with no result set.
        if (devCtrItemInfo.getCmdParamList().size() > 0 &&
            !devCtrItemInfo.getCmdParamList().get(0).getParams().isEmpty()) {

            // The whole command item is stored as a JSON string in the returned object's extend
            // field.
            String extend = JSON.toJSONString(devCtrItemInfo);
            mBLModuleDevInfo.setExtend(extend);

            Intent intent = new Intent();
            intent.putExtra("INTENT_OBJECT", mBLModuleDevInfo);
            intent.putExtra("INTENT_INDEX", mPosition);
            setResult(RESULT_OK, intent);
        }
        back();
    }

    private void toEditModuleStatus(BLModuleInfo item) {
        mIsFirstIn = false;
        // Marks that the parameter screen was opened, which enables auto-close in onResume, and
        // passes this class's name to the presenter.
        mDevLinkPresenter.toLinkDevParamSelectActivity(this, item, SceneSelectDevListActivity.class.getName());
    }

    private void initView() {
        mSceneDevAdapter = new SceneDevAdapter(this, mModuleList);
        mModuleListView.setAdapter(mSceneDevAdapter);
    }

    private void initData() {
        // Callers from the scene editor get the family-wide query with the extra argument 1. Every
        // other caller gets a query filtered by mDid and the pid and protocol lists.
        if(!TextUtils.isEmpty(mIntentClass) && mIntentClass.equals(SceneEditActivity.class.getName())){
            mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(List<BLModuleInfo> moduleLists) {
                    // Refills the shared list and redraws; mSceneDevAdapter is used here, so it
                    // must exist by the time the results arrive.
                    mModuleList.clear();
                    mModuleList.addAll(moduleLists);
                    mSceneDevAdapter.notifyDataSetChanged();
                }
            }, getHelper(), mFamilyInfo.getFamilyId(), 1);
        }else{
            mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(List<BLModuleInfo> moduleLists) {
                    mModuleList.clear();
                    mModuleList.addAll(moduleLists);
                    // In auto mode the first match opens at once. An empty result in auto mode
                    // shows a data-error toast and leaves the list unrefreshed.
                    if (!TextUtils.isEmpty(mDid) && !moduleLists.isEmpty()) {
                        toEditModuleStatus(moduleLists.get(0));
                    }

                    if (!TextUtils.isEmpty(mDid) && moduleLists.isEmpty()) {
                        BLCommonUtils.toastShow(SceneSelectDevListActivity.this, R.string.data_error);
                    }else{
                        mSceneDevAdapter.notifyDataSetChanged();
                    }
                }
            }, getHelper(), mFamilyInfo.getFamilyId(), mDid, mPidList, mProtocolList);
        }
    }

    /**
     * Renders each module as a row with an icon and a name. A room header is shown only where the
     * room differs from the previous row's.
     */
    private class SceneDevAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils imageLoaderUtils;

        public SceneDevAdapter(Context context, List<BLModuleInfo> moduleList) {
            // The resource ids are 0 because getView inflates its own row layout instead of using
            // ArrayAdapter's default view.
            super(context, 0, 0, moduleList);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in their tag; new rows are inflated and
            // their child views looked up once.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.scene_module_item_layout, null);
                holder.lineView = convertView.findViewById(R.id.line_view);
                holder.roomLayout = (LinearLayout) convertView.findViewById(R.id.room_layout);
                holder.roomNameView = (TextView) convertView.findViewById(R.id.room_name_view);
                holder.moduleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
                holder.moduleIconView = (ImageView) convertView.findViewById(R.id.device_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The divider is hidden on the first row only.
            holder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            BLModuleInfo item = getItem(position);
            // The room is looked up by module id through the presenter; if none is found, the room
            // name is left blank.
            BLRoomInfo roomInfo = mDevLinkPresenter.queryDevRoom(item.getModuleId());

            if (null != roomInfo) {
                holder.roomNameView.setText(roomInfo.getName());
            } else {
                holder.roomNameView.setText("");
            }

            holder.moduleNameView.setText(item.getName());
            imageLoaderUtils.displayImage(item.getIconPath(), holder.moduleIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // A failed load yields a null bitmap, so the default module icon is shown
                    // instead.
                    if(null == loadedImage) {
                        ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                    }
                };
            });

            // 判断房间是否一样
            if (position != 0) {
                // Compares this row's room id with the previous item's room id. For rooms r1, r1,
                // r2, headers show on rows 0 and 2 only. A row whose room can't be found always
                // shows its header.
                BLModuleInfo prevItem = getItem(position - 1);
                String prevRoomId = prevItem.getRoomId();

                if (null != roomInfo && roomInfo.getRoomId().equals(prevRoomId)) {
                    holder.roomLayout.setVisibility(View.GONE);
                } else {
                    holder.roomLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.roomLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            View lineView;
            LinearLayout roomLayout;
            TextView roomNameView;
            TextView moduleNameView;
            ImageView moduleIconView;

        }
    }

}
