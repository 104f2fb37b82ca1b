/*
 * Lets the user name a device module, pick a room in the current family and, when the device
 * profile has exactly one parameter group, pick an appliance instead of typing a name. onCreate
 * reads the intent extras, fills the room grid from the family database, then checks for duplicate
 * names. One hint view serves as both the duplicate warning and the validation message, and
 * checkInput refuses to save while it is visible. Saving either hands the data to AddModuleHelper
 * or returns it to the caller as an activity result. For multi-protocol profiles, an existing
 * module for the same sub-device is deleted and the family data refreshed before the save runs.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.AddModuleHelper;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddModuleCommActivity extends TitleActivity {

    /**
     * Request code for DevApplianceSelectActivity. The room-creation screen uses the literal 5, so
     * the two codes must stay distinct in onActivityResult.
     */
    private static final int SELECT_APPLIANCE = 100;

    private ImageView mInfoImgView;
    private TextView  mIntoTypeView;
    private EditText  mNameInputView;
    private ImageView mNameClearView;
    private TextView  mDoneBtnView;

    private GridView mLocationListView;

    /**
     * RoomAdapter holds this same list reference, so the list is cleared and refilled in place,
     * never reassigned.
     */
    private List<BLRoomInfo>          mRoomList      = new ArrayList<BLRoomInfo>();
    /**
     * Parameter groups from the device profile. Exactly one group shows the appliance selector and
     * hides the name field; any other count, including zero, shows the name field.
     */
    private List<BLDevParamsGroupInfo> mDevGroupList = new ArrayList<BLDevParamsGroupInfo>();

    private RoomAdapter          mRoomAdapter;
    /**
     * Room the module is saved in. It comes from, in order of precedence: a room just created, the
     * intent extra or the room already recorded for the device, a grid click, or the first room as
     * a fallback.
     */
    private BLRoomInfo           mChooseRoom;
    /**
     * Holds the id returned by RoomNameEditActivity until the next queryFamilyRoomData selects
     * that room and clears it.
     */
    private String               mNewCreatRoomId;
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLFamilyInfo         mBlFamilyInfo;
    private BLDNADevice          mDeviceInfo;
    /**
     * When true, saving uses the saveCommonModule overload that takes a leading false argument.
     */
    private boolean              isAddBuletoothLock        = false;
    /**
     * Shared by the duplicate-name warning, the missing-appliance message and the empty-name
     * message. Its visibility is read by checkInput as validation state.
     */
    private TextView             mTVDuplicateNameHint;
    /**
     * Names and rooms already chosen for other devices: outer key is a device did, inner map goes
     * from module name to room id.
     */
    private Map<String, Map<String, String>> mHasChooseNameAndRoomMap;
    /**
     * True by default: save through AddModuleHelper. False: return the chosen values to the caller
     * instead.
     */
    private boolean              mToAddFamily;
    /**
     * Its tag holds the chosen BLInstantiationDevGroupInfo and stays null until the user picks an
     * appliance.
     */
    private LinearLayout         mSelectLoadInfoLayout;
    private TextView             mSelectApplianceNameView;
    private LinearLayout         mNameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setContentView(R.layout.add_module_comm_layout);
        // initData must run first, because initView reads mProductinfo and mDeviceInfo and sets
        // mRoomAdapter on the grid.
        initData();
        findView();
        initView();
        setListener();
        // Rooms load after the listeners are set, and this may also pick a default room, so the
        // duplicate check runs only afterwards.
        queryFamilyRoomData();
        if (mChooseRoom != null) {
            checkRoomSameName();
        }
    }

    private void initData() {
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        isAddBuletoothLock = getIntent().getBooleanExtra("INTENT_LOCK", false);
        mToAddFamily = getIntent().getBooleanExtra("INTENT_CONFIG", true);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        mChooseRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mRoomAdapter = new RoomAdapter(this, mRoomList);
        mHasChooseNameAndRoomMap = (Map<String, Map<String, String>>) getIntent().getSerializableExtra(
                        "INTENT_DATA");

        // With no room passed in, fall back to the room the database records for the device's
        // pDid. A SQLException leaves it null, so queryFamilyRoomData later defaults to the first
        // room.
        if (mChooseRoom == null && mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.getpDid())) {
            try {
                mChooseRoom = new FamilyDeviceRelationDao(getHelper())
                        .queryDeviceRoom(mDeviceInfo.getpDid());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);
        mSelectApplianceNameView = (TextView) findViewById(R.id.loadinfo_view);
        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);
        mSelectLoadInfoLayout = (LinearLayout) findViewById(R.id.select_loadinfo_layout);
        mNameLayout = (LinearLayout) findViewById(R.id.name_layout);
        mTVDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
    }

    private void initView() {
        if (mProductinfo != null) {
            setTitle(getString(R.string.str_common_add) + mProductinfo.getModel());
        } else if (mDeviceInfo != null) {
            setTitle(getString(R.string.str_common_add) + mDeviceInfo.getName());
        }
        BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mInfoImgView, null);
        mIntoTypeView.setText(mProductinfo.getModel());
        mNameClearView.setVisibility(View.VISIBLE);

        mLocationListView.setAdapter(mRoomAdapter);

        // The group list comes only from the profile looked up by the device pid. Without a device
        // or profile it stays empty, which means name-field mode.
        if (mDeviceInfo != null) {
            BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo
                            .getPid());
            if (devProfileInfo != null && devProfileInfo.getGroups() != null) {
                mDevGroupList = devProfileInfo.getGroups();
            }
        }
        
        // Example: one group shows the selector, hides the name layout and clears the input; two
        // groups show the name field prefilled with the product name.
        mSelectLoadInfoLayout.setVisibility(mDevGroupList.size() == 1 ? View.VISIBLE : View.GONE);
        mNameLayout.setVisibility(mDevGroupList.size() == 1 ? View.GONE : View.VISIBLE);
        mNameInputView.setText(mDevGroupList.size() == 1 ? null : mProductinfo.getName());
        
        // A caller-supplied name overrides the prefill in either mode.
        String groupName = getIntent().getStringExtra("INTENT_NAME");
        if (!TextUtils.isEmpty(groupName)) {
            mNameInputView.setText(groupName);
        }
    }

    private void setListener() {

        mNameInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mNameClearView.setVisibility(View.INVISIBLE);
                } else {
                    mNameClearView.setVisibility(View.VISIBLE);
                }
                // Runs on every edit, but only once a room exists, so the warning tracks the typed
                // text.
                if (mChooseRoom != null) checkRoomSameName();
            }
        });

        mNameClearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNameInputView.setText("");
            }
        });

        mDoneBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSaveModule();
            }
        });
        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reports one cell more than there are rooms, so position == size is
                // the trailing add cell. With 3 rooms, positions 0–2 are rooms and position 3
                // opens room creation.
                if (position == mRoomList.size()) {
                    /* 新建房间图标 */
                    Intent intent = new Intent();
                    intent.setClass(AddModuleCommActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID",
                                    mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mRoomList.size());
                    // Request code 5 is matched in onActivityResult, which reloads the rooms and
                    // selects the new one.
                    startActivityForResult(intent, 5);
                } else {
                    /* 房间列表 */
                    mChooseRoom = mRoomList.get(position);
                    // Redraws so the highlight moves, then rechecks the name against the newly
                    // chosen room.
                    mRoomAdapter.notifyDataSetChanged();
                    checkRoomSameName();
                }

            }
        });
        mSelectLoadInfoLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLInstantiationDevGroupInfo instantiationDevGroupInfo = (BLInstantiationDevGroupInfo) v
                        .getTag();
                // Before any appliance is picked the tag is null, so the selector opens on a new
                // wrapper of group 0. The layout is only visible when there is exactly one group.
                if (instantiationDevGroupInfo == null) {
                    instantiationDevGroupInfo = new BLInstantiationDevGroupInfo(mDevGroupList
                            .get(0));
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_DATA", instantiationDevGroupInfo);
                intent.setClass(AddModuleCommActivity.this, DevApplianceSelectActivity.class);
                // The result is stored back as this layout's tag in onActivityResult.
                startActivityForResult(intent, SELECT_APPLIANCE);
            }
        });
    }

    private void queryFamilyRoomData() {
        // Without a family nothing loads, and the grid shows only the add cell.
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();

                // A newly created room overrides the current selection. The id is cleared so later
                // reloads do not reselect it.
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    for (BLRoomInfo blRoomInfo : mRoomList) {
                        if (blRoomInfo.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = blRoomInfo;
                        }
                    }
                    mNewCreatRoomId = null;
                }

                // Only fills an empty selection, so a room from the intent or an earlier click is
                // kept.
                if (mChooseRoom == null && !mRoomList.isEmpty()) {
                    mChooseRoom = mRoomList.get(0);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkSaveModule() {
        // With no profile for the product pid, the module is saved directly.
        BLDevProfileInfo blDevProfileInfo = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid());
        
        if (blDevProfileInfo == null ) {
            saveModule();
        } else {
            List<String> supportSrvs = BLDevSrvConstans.getDevProtocols(blDevProfileInfo.getSrvs());
            // Only profiles whose srvs map to more than one protocol look for existing modules
            // keyed by the device did as sub-device id.
            if (supportSrvs.size() > 1) {
                String subdevid = mDeviceInfo.getDid();
                List<BLModuleInfo> blModuleInfos = null;
                try {
                    blModuleInfos = new BLModuleInfoDao(getHelper()).queryModuleInfoBySubDeviceId(subdevid);
                    // Input is validated first so the delete happens only when the save could
                    // proceed. Saving then continues asynchronously through deleteDevice,
                    // updateAndSave and saveModule, hence the return. A SQLException falls through
                    // to a plain save.
                    if (blModuleInfos != null && blModuleInfos.size() > 0) {
                        if (!checkInput()) {
                            return;
                        }
                        deleteDevice(blModuleInfos.get(0));
                        return;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            saveModule();
        }
    }

    /**
     * Deletes via BLModulePresenter using the home page family. The save chain continues only from
     * onDeleteSuccess; onFamilyDataUpdate is left empty.
     */
    private void deleteDevice(Object obj) {
        BLModulePresenter modulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        modulePresenter.deleteModule(obj, new BLModuleModel.DeleteInterfacer() {
            @Override
            public void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo devInfo) {
                updateAndSave();
            }

            @Override
            public void onFamilyDataUpdate() {

            }
        });
    }

    /**
     * Refreshes family data for the current family id on FULL_TASK_EXECUTOR. saveModule runs only
     * from the task's success callback.
     */
    private void updateAndSave() {
        FamilyDataUpdateSingleTask task = new FamilyDataUpdateSingleTask(this, mApplication.mBLFamilyManager);
        task.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
            @Override
            public void success() {
                saveModule();
            }
        });
        task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new String[] {HomePageActivity.mBlFamilyInfo.getFamilyId()});
    }

    private void saveModule() {
        // Re-validates, since this is reached directly and also after the asynchronous
        // delete-and-refresh chain.
        if (checkInput()) {
            // In appliance mode the name field is hidden but still holds the appliance name set in
            // onActivityResult, so that name is used.
            String moduleName = mNameInputView.getText().toString().trim();
            
            String roomId = mChooseRoom.getRoomId();
            // The default icon comes from the product shortcut icon. A chosen appliance replaces
            // it with its virtual device icon and adds the extend string from
            // rePackageModuleExtend.
            String devicePropertyIcon = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
            String devicePropertyExtend = null;

            BLInstantiationDevGroupInfo child = (BLInstantiationDevGroupInfo) mSelectLoadInfoLayout.getTag();
            if (child != null) {
                devicePropertyExtend = BLModuleUtils.rePackageModuleExtend(null, child);
                devicePropertyIcon = child.getVDevice().getShowIcon();
            }
            
            if (mToAddFamily) {    
                if (isAddBuletoothLock) {
                    AddModuleHelper.getInstance(this, mProductinfo, mDeviceInfo, mRoomList, mRoomAdapter)
                            .saveCommonModule(false, moduleName, devicePropertyIcon, roomId, devicePropertyExtend);
                } else {
                    AddModuleHelper.getInstance(this, mProductinfo, mDeviceInfo, mRoomList, mRoomAdapter)
                            .saveCommonModule(moduleName, devicePropertyIcon, roomId, devicePropertyExtend);
                }
            } else {
                // Hands room, icon, name, extend and device back with RESULT_OK. super.back skips
                // this class's back override, so no camera cleanup runs and no RESULT_CANCELED is
                // set.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_ICON", devicePropertyIcon);
                intent.putExtra("INTENT_NAME", moduleName);
                intent.putExtra("INTENT_EXTEND", devicePropertyExtend);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                setResult(Activity.RESULT_OK, intent);
                super.back();
            }

        }
    }

    /**
     * Checks in order: missing appliance, empty name (only when the name field shows), no room,
     * then any visible hint. Because the first two reuse the hint view, the last check keeps
     * failing until checkRoomSameName hides it again, for example after the next edit.
     */
    private boolean checkInput() {

        if (mSelectLoadInfoLayout.getVisibility() == View.VISIBLE && mSelectLoadInfoLayout.getTag() == null) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.str_select_device_applliance);
            return false;
        }

        if (mNameLayout.getVisibility() == View.VISIBLE && mNameInputView.getText().toString().trim().equals("")) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.err_null_name);
            return false;
        }

        // A missing room is reported with a toast rather than the hint, so it does not leave a
        // blocking visible hint behind.
        if (mChooseRoom == null) {
            Toast.makeText(this, R.string.str_appliances_choose_room_please, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        if (mTVDuplicateNameHint.getVisibility() == View.VISIBLE) {
            return false;
        }
        return true;
    }

    /**
     * Flags the name if it exists in this room in the database or among names chosen for other
     * devices. The text is reset to the duplicate message every time, replacing any earlier
     * validation text.
     */
    private void checkRoomSameName() {
        String name = mNameInputView.getText().toString().trim();
        // Requires mChooseRoom to be non-null. The text is compared trimmed, as saveModule
        // trims it.
        if (BLModuleUtils.nameExist(getHelper(), mChooseRoom.getRoomId(), name) || isHasChooseRoomName(name)) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
        } else {
            mTVDuplicateNameHint.setVisibility(View.GONE);
        }
        mTVDuplicateNameHint.setText(R.string.str_device_add_duplicate_name_hint);
    }

    /**
     * Skips the entry for the current device's did so its own earlier choice does not count.
     * Example: {A: {"Lamp": r1}} with current device B, room r1 and name "Lamp" returns true; with
     * room r2 it returns false.
     */
    private boolean isHasChooseRoomName(String name) {
        if (mHasChooseNameAndRoomMap != null && mHasChooseNameAndRoomMap.size() > 0) {
            for (String key : mHasChooseNameAndRoomMap.keySet()) {
                if (key.equals(mDeviceInfo.getDid())) {
                    continue;
                }
                Map<String, String> map = mHasChooseNameAndRoomMap.get(key);
                for (String moduleName : map.keySet()) {
                    if (moduleName.equals(name) && map.get(moduleName).equals(mChooseRoom.getRoomId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Grid adapter for the rooms plus one trailing add-room cell. The selected cell is found by
     * comparing against mChooseRoom.
     */
    private class RoomAdapter extends BaseAdapter {

        private Context                   context       = null;
        private List<BLRoomInfo> mRoomDataList = null;

        public RoomAdapter(Context context, List<BLRoomInfo> values) {
            this.context = context;
            this.mRoomDataList = values;
        }

        @Override
        public int getCount() {
            // The extra count is the add-room cell that the item click listener checks for.
            return mRoomDataList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; the click listener reads mRoomList directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            private LinearLayout textLayout;
            private TextView     textView;
            private ImageView    textImg;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled, so each branch below resets visibility, background and colour
            // rather than relying on the inflated defaults.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(context).inflate(
                                R.layout.add_module_comm_room_item_layout, null);
                holder.textLayout = (LinearLayout) v.findViewById(R.id.text_layout);
                holder.textView = (TextView) v.findViewById(R.id.text_view);
                holder.textImg = (ImageView) v.findViewById(R.id.text_img);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            if (position < mRoomDataList.size()) {
                holder.textImg.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                if (mChooseRoom != null) {
                    // Matching is by room id, so a room reloaded from the database still shows as
                    // selected.
                    if (mRoomDataList.get(position).getRoomId().equals(
                                    mChooseRoom.getRoomId())) {
                        holder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                        holder.textView.setTextColor(context.getResources().getColor(
                                        R.color.bl_yellow_color));
                    } else {
                        holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                        holder.textView.setTextColor(context.getResources()
                                        .getColor(R.color.gray));
                    }
                } else {
                    holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    holder.textView.setTextColor(context.getResources().getColor(R.color.gray));
                }

                holder.textView.setText(mRoomDataList.get(position).getName());

            } else {
                // The add cell hides the text and shows the image; room cells do the reverse,
                // which matters when a recycled view switches role.
                holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                holder.textView.setVisibility(View.GONE);
                holder.textImg.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            // Stores the new room id so queryFamilyRoomData selects that room, then rechecks the
            // name against it.
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
            queryFamilyRoomData();
            if (mChooseRoom != null) {
                checkRoomSameName();
            }
        } else  if (resultCode == RESULT_OK && requestCode == SELECT_APPLIANCE) {
            BLInstantiationDevGroupInfo instantiationDevGroupInfo = data.getParcelableExtra("INTENT_DATA");
            if (instantiationDevGroupInfo != null) {
                // The tag is what checkInput and saveModule read. Setting the name text triggers
                // afterTextChanged, which reruns the duplicate check for the appliance name.
                mSelectLoadInfoLayout.setTag(instantiationDevGroupInfo);
                mNameInputView.setText(instantiationDevGroupInfo.getVDevice().getName());
                mSelectApplianceNameView.setText(instantiationDevGroupInfo.getVDevice().getName());
            }
        }
    }

    @Override
    protected void back() {
        
        // For two specific product pids an extend string is derived: one from getExtendSn on the
        // device did and extend, the other from the intent. Any other device leaves it empty.
        String extend = "";
        if (mDeviceInfo != null && mDeviceInfo.getPid().equals("0000000000000000000000008d270000")) {
            extend = BLConstants.EZCameraConstants.getExtendSn(mDeviceInfo.getDid(), mDeviceInfo.getExtend());
        } else if (mDeviceInfo != null && mDeviceInfo.getPid().equals("00000000000000000000000021270000")) {
            extend = getIntent().getStringExtra("INTENT_EXTEND");
        }

        if (!TextUtils.isEmpty(extend)) {
            // With an extend value, the screen closes only from onSucc of delDevAsync, and no
            // RESULT_CANCELED is set on this path.
            CameraAccessTokenHelper.getInstance().delDevAsync(mApplication, new BLCommonCallback<String>() {

                @Override
                public void onSucc(String result) {
                    // The qualified super call reaches TitleActivity's back, not this override,
                    // which would start the cleanup again.
                    AddModuleCommActivity.super.back();
                }
            }, true, extend);
        } else {
            // A plain exit reports cancellation to the caller.
            setResult(Activity.RESULT_CANCELED);
            super.back();
        }
    }
}
