/*
 * Shows one device module's settings screen and edits it: icon, name, room, appliance group,
 * home-page visibility switch, notification templates, firmware, device and sub-device info, and
 * deletion. onCreate takes the device and module from the intent, or looks the module up in the
 * database by device id, then runs findView, setListener, initView and initData in that order,
 * because the later steps use the views found first. Each onResume reloads the module through
 * refreshUI, which either returns to the home page or redraws and sets the activity result. Edits
 * go to the server through BLModulePresenter or EditModuleTask; on success the module is written
 * to the database and returned as the result. The switch view's tag holds the current flag (0 or
 * FLAG_HIDDEN) and is read on every edit path.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceSubInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevApplianceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevGroupsActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.ObservableScrollView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>为自定义模块的更多详情信息显示界面</strong><br>
 */

public class CommonModuleMoreActivity extends TitleActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult acts on ROOM_SELECT and
     * EDIT_ICON.
     */
    private static final int SELECT_APPLIANCE = 100;
    private static final int ROOM_SELECT      = 5;
    private static final int EDIT_ICON        = 4;

    private BLImageLoaderUtils  mBlImageLoaderUtils;

    private ImageView           mIVIcon;
    private ImageView           mModuleEnableView;

    private TextView            mTVName;
    private TextView            mTVRoom;
    private TextView            mApplianceNameView;

    private Button              mBtnDelete;

    private LinearLayout        mLLName;
    private LinearLayout        mRoomSelect;
    private LinearLayout        mSelectApplianceLayout;
    private LinearLayout        mNotificationLayout;
    private LinearLayout        mFirmwareUpdate;
    private LinearLayout        mLLHomepageEnable;
    private LinearLayout        mLLDeviceInfo;
    private LinearLayout        mLLSubDeviceInfo;

    private BLRoomInfo          mBLRoomInfo;

    private HorizontalScrollView mHSVCommand;
    private BLModuleInfo         mModuleInfo;
    private BLDeviceInfo         mDeviceInfo;
    private BLFamilyInfo         mBlFamilyInfo;
    private ObservableScrollView mSV;

    /**
     * Built in initData as "first-category.category" from the profile's first service. It names
     * the template cache file and is the category sent to the server. It stays null when no
     * profile is found.
     */
    private String              mCategory;
    /**
     * Starts as the module's icon path and is replaced by a path returned from the image library.
     * EditModuleTask.onPostExecute reads it through the activity reference.
     */
    private volatile String     mIconPath;

    /**
     * Holds the cached templates, then the server's. It is an ArrayList, so the Serializable cast
     * when passing it to NotificationManagerActivity holds.
     */
    private List<NotificationTemplateResult.TemplatesBean> mTemplates = new ArrayList<NotificationTemplateResult.TemplatesBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyNoPadding();
        setBackWhiteVisible();
        setTitleBackgroundColor(Color.TRANSPARENT);
        setContentView(R.layout.common_module_more);

        // The family is read from HomePageActivity's static field; its id is used every time this
        // screen returns to the home page.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // With no module in the intent, the module is looked up from the device; if that also
        // fails, mModuleInfo stays null and refreshUI later sends the user home.
        if (mModuleInfo == null) {
            querDeviceModule();
        }
        if (mModuleInfo != null) {
            mIconPath = mModuleInfo.getIconPath();
        }
        // findView must run before setListener and initView, which dereference the views it
        // assigns.
        findView();
        setListener();
        initView();
        initData();
    }

    private void initData() {
        // A missing profile returns early, so no template query runs and mCategory stays null.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo == null) {
            return;
        }
        // Example: if getDevFirstCategory gives A and getDevCategory gives B for the first
        // service, mCategory is "A.B", and the cache file is PRODUCT_INFO_PATH/A.B.
        mCategory = BLDevSrvConstans.getDevFirstCategory(profileInfo.getSrvs().get(0)) + "." + BLDevSrvConstans.getDevCategory(profileInfo.getSrvs().get(0));
        String result = BLFileUtils.getStringByFile(BLStorageUtils.PRODUCT_INFO_PATH + File.separator + mCategory);
        // Cached templates show the notification row at once, before the network answers; an empty
        // or unparsable cache leaves the row hidden.
        if (!TextUtils.isEmpty(result)) {
            List<NotificationTemplateResult.TemplatesBean> templateArray = JSON.parseArray(result,NotificationTemplateResult.TemplatesBean.class);
            if (templateArray != null && templateArray.size() > 0) {
                mNotificationLayout.setVisibility(View.VISIBLE);
                mTemplates.clear();
                mTemplates.addAll(templateArray);
            }
        }
        // The server query runs even when the cache had data; its result overwrites both the list
        // and the cache.
        new QueryTemplateTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshUI runs on every return from a child screen, so changes those screens stored in
        // the database, such as a new name, appear here.
        refreshUI();
    }

    private void findView() {
        mSV = (ObservableScrollView) findViewById(R.id.sv_content);
        mIVIcon = (ImageView) findViewById(R.id.iv_icon);
        mModuleEnableView = (ImageView) findViewById(R.id.iv_homepage_enable);
        mHSVCommand = (HorizontalScrollView) findViewById(R.id.hsv_command);
        mTVName = (TextView) findViewById(R.id.tv_name);
        mTVRoom = (TextView) findViewById(R.id.tv_room);
        mApplianceNameView = (TextView) findViewById(R.id.tv_appliance_name);
        mBtnDelete = (Button) findViewById(R.id.btn_delete);
        mLLName = (LinearLayout) findViewById(R.id.ll_name);
        mSelectApplianceLayout = (LinearLayout) findViewById(R.id.select_appliance_layout);
        mRoomSelect = (LinearLayout) findViewById(R.id.ll_room);
        mFirmwareUpdate = (LinearLayout) findViewById(R.id.ll_update);
        mNotificationLayout = (LinearLayout) findViewById(R.id.ll_notification);
        mLLHomepageEnable = (LinearLayout) findViewById(R.id.ll_homepage_enable);
        mLLDeviceInfo = (LinearLayout) findViewById(R.id.ll_device_info);
        mLLSubDeviceInfo = (LinearLayout) findViewById(R.id.ll_sub_device_info);
    }

    /**
     * Called from onCreate and again from refreshUI on each resume, so it must be safe to repeat;
     * it only sets texts, images, tags and visibility.
     */
    private void initView() {
        if (mModuleInfo != null) {
            mTVName.setText(mModuleInfo.getName());
            mBlImageLoaderUtils.displayImage(mModuleInfo.getIconPath(), mIVIcon, null);
        }
        initRoomView();
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        mFirmwareUpdate.setVisibility(View.VISIBLE);
        refreshDevAndApplianceView(profileInfo);

        if (mModuleInfo != null) {
            // When the module has extern data, the flag is derived from its app tag: an empty tag
            // means hidden, otherwise 0. This changes the flag in memory only.
            if (!TextUtils.isEmpty(mModuleInfo.getExtern())) {
                if (TextUtils.isEmpty(BLModuleUtils.readAppTag(mModuleInfo))) {
                    mModuleInfo.setFlag(BLModuleType.FLAG_HIDDEN);
                } else {
                    mModuleInfo.setFlag(0);
                }
            }
            // The flag is stored as an Integer tag; click handlers and both edit paths compare and
            // flip this tag.
            mModuleEnableView.setImageResource(mModuleInfo.getFlag() == BLModuleType.FLAG_HIDDEN ? R.drawable.switch_off : R.drawable.switch_on);
            mModuleEnableView.setTag(mModuleInfo.getFlag());
        }
        // The home-page switch row is hidden with no module or for an RM-type module.
        if (mModuleInfo == null || BLModuleType.isRmModule(mModuleInfo.getType())) {
            mLLHomepageEnable.setVisibility(View.GONE);
        } else {
            mLLHomepageEnable.setVisibility(View.VISIBLE);
        }

        // The sub-device info row appears only when the profile's first service equals this exact
        // string.
        if (profileInfo != null && "115.101.116".equals(profileInfo.getSrvs().get(0))) {
            mLLSubDeviceInfo.setVisibility(View.VISIBLE);
        } else {
            mLLSubDeviceInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Row visibility depends on the number of profile groups. Example: 0 groups hide the appliance
     * row; 1 group shows it and hides the name row, and the appliance text becomes the virtual
     * device name; 3 groups show both rows and clear the appliance text.
     */
    private void refreshDevAndApplianceView(BLDevProfileInfo profileInfo) {
        if (profileInfo != null) {
            mSelectApplianceLayout.setVisibility(profileInfo.getGroups().isEmpty() ? View.GONE : View.VISIBLE);
            mLLName.setVisibility(profileInfo.getGroups().size() == 1 ? View.GONE : View.VISIBLE);

            // Group instances come from the module's extend data; the first one is kept as the
            // row's tag for toSelectAppliance to reuse.
            List<BLInstantiationDevGroupInfo> groupInfos = BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo == null ? null : mModuleInfo.getExtend());
            if (groupInfos != null && !groupInfos.isEmpty()) {
                BLInstantiationDevGroupInfo virtualDevice = groupInfos.get(0);
                if (virtualDevice.getVDevice() != null) {
                    mSelectApplianceLayout.setTag(groupInfos.get(0));
                    mApplianceNameView.setText(profileInfo.getGroups().size() == 1 ? groupInfos.get(0).getVDevice().getName() : null);
                }
            } else {
                // With no stored group instance, the text shows "unselected" whatever the group
                // count.
                mApplianceNameView.setText(R.string.str_unselected);
            }
        }
    }

    private void initRoomView() {
        if (mModuleInfo != null) {
            try {
                // Any failure is printed and ignored; if the room is not found, the room text
                // keeps its previous value.
                mBLRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
                if (mBLRoomInfo != null) {
                    mTVRoom.setText(mBLRoomInfo.getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If there is no module (a device page opened for a device without one) or it is no longer in
     * the database, for example after deletion on another screen, go back to the home page of the current family and close. Otherwise take the stored copy and
     * report the latest module and room as this screen's result.
     */
    private void refreshUI() {
        try {
            // When mModuleInfo is null the query is skipped, and the null result takes the
            // return-home branch.
            BLModuleInfo moduleInfo = mModuleInfo == null ? null : new BLModuleInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            if (moduleInfo == null) {
                Intent intent = new Intent(this, HomePageActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                startActivity(intent);
                back();
            } else {
                // The database copy replaces the in-memory module, so the next initView draws what
                // the child screens saved.
                mModuleInfo = moduleInfo;
                initView();

                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                // The result is set on every resume, so the caller gets the latest module and room
                // even if the user leaves without editing.
                setResult(RESULT_OK, intent);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        mIVIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the module id with fixed command and id-type values to the image library;
                // the chosen path comes back under EDIT_ICON.
                UpdateTypeBean mUpdateTypeBean = new UpdateTypeBean();
                mUpdateTypeBean.setUpdateCmd(1);
                mUpdateTypeBean.setId(mModuleInfo.getModuleId());
                mUpdateTypeBean.setIdType(String.valueOf(1));
                Intent intent = new Intent(CommonModuleMoreActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", mUpdateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
        mLLName.setOnClickListener(new OnSingleClickListener(){

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(CommonModuleMoreActivity.this, CommonModuleEditNameActivity.class);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                startActivity(intent);
            }
        });
        mRoomSelect.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void doOnClick(View v) {
                // Logs a statistics click event keyed by module id and device id before opening
                // the room editor.
                HashMap<String, String> maps = new HashMap<String, String>();
                maps.put("moduleId", mModuleInfo.getModuleId());
                maps.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("set_dev_room",maps);

                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(CommonModuleMoreActivity.this, EditModuleRoomActivity.class);
                // The room editor returns the updated module, which onActivityResult uses to
                // reload the room.
                startActivityForResult(intent, ROOM_SELECT);
            }
        });
        mLLDeviceInfo.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(CommonModuleMoreActivity.this, DeviceInfoActivity.class);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                startActivity(intent);
            }
        });
        mFirmwareUpdate.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> maps = new HashMap<String, String>();
                maps.put("moduleId", mModuleInfo.getModuleId());
                maps.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw", maps);

                Intent intent = new Intent();
                // The firmware screen receives only the device id.
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(CommonModuleMoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });
        mModuleEnableView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the flag from the tag: tag 0 sends FLAG_HIDDEN, any other tag sends 0.
                // The switch image changes only after the server accepts the edit.
                int flag = (Integer)mModuleEnableView.getTag() == 0 ? BLModuleType.FLAG_HIDDEN : 0;
                editModuleInfo(flag);
            }
        });
        mSelectApplianceLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toSelectAppliance(v);
            }
        });
        mBtnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteDeviceHintAlert();
            }
        });
        mNotificationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommonModuleMoreActivity.this, NotificationManagerActivity.class);
                // The cast works because mTemplates is always an ArrayList.
                intent.putExtra("INTENT_ARRAY", (Serializable) mTemplates);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                startActivity(intent);
            }
        });
        mLLSubDeviceInfo.setOnClickListener(new OnSingleClickListener(){
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(CommonModuleMoreActivity.this, DeviceSubInfoActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                startActivity(intent);
            }
        });
    }

    /**
     * A device with an empty parent id is looked up by its own did with no sub id; otherwise the
     * parent did is the key and this did is the sub id. A SQL error leaves mModuleInfo null.
     */
    private void querDeviceModule() {

        try {
            mModuleInfo = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(
                    TextUtils.isEmpty(mDeviceInfo.getPdid())?mDeviceInfo.getDid():mDeviceInfo.getPdid(),
                            TextUtils.isEmpty(mDeviceInfo.getPdid())? null:mDeviceInfo.getDid());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same group rules as refreshDevAndApplianceView; with no profile or no groups
     * nothing opens.
     */
    private void toSelectAppliance(View view) {
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo != null && !profileInfo.getGroups().isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODULE", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mBLRoomInfo);
            if(profileInfo.getGroups().size() == 1){
                // With one group, the stored instance from the row's tag is reused; without one, a
                // new instance is built from that single group.
                BLInstantiationDevGroupInfo groupInfo = (BLInstantiationDevGroupInfo)view.getTag();
                if(groupInfo == null){
                    groupInfo = new BLInstantiationDevGroupInfo(profileInfo.getGroups().get(0));
                }
                intent.putExtra("INTENT_DATA", groupInfo);
                intent.setClass(CommonModuleMoreActivity.this, DevApplianceSelectActivity.class);
            }else{
                // With several groups, the whole list and the device go to the group picker
                // instead.
                intent.putExtra("INTENT_ARRAY", (Serializable) profileInfo.getGroups());
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(CommonModuleMoreActivity.this, DevGroupsActivity.class);
            }
            startActivityForResult(intent, SELECT_APPLIANCE);
        }
    }


    private void deleteDeviceHintAlert() {
        // The message differs for gateway devices; deletion starts only on the positive button.
        BLAlert.showDilog(this, R.string.str_common_hint,
                          BLDevSrvConstans.isGetway(
                                  mDeviceInfo.getPid()) ? R.string.str_delete_device_hint : R.string.str_appliances_device_delete,
                          R.string.str_common_delete, R.string.str_common_cancel,
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        deleteDevice();
                    }
                });
    }

    private void deleteDevice() {

        // Both callbacks return to the home page of the current family and close this screen,
        // whether family data was refreshed or the delete succeeded directly.
        new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper()).deleteModule(mModuleInfo,
                new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onFamilyDataUpdate() {
                Intent intent = new Intent(CommonModuleMoreActivity.this, HomePageActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                startActivity(intent);
                back();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo) {
                Intent intent = new Intent(CommonModuleMoreActivity.this, HomePageActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                startActivity(intent);
                back();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The returned module replaces the local one and its room is reloaded by room id; onResume
        // then runs refreshUI and redraws.
        if (requestCode == ROOM_SELECT && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            try {
                mBLRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if(requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // Keeps the previous path when the image library returns none.
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
               // The current switch flag is passed unchanged, so the task's flag comparison finds
               // no difference and only the icon changes.
               new EditModuleTask(this, mModuleInfo, mIconPath, (int)mModuleEnableView.getTag()).execute();
            }
        }
    }

    private void editModuleInfo(final int flag) {
        // The flag and app tag change in memory before the request. A flag of 2 clears the app
        // tag; any other value writes a fixed tag string.
        mModuleInfo.setFlag(flag);
        if (flag == 2) {
            mModuleInfo = BLModuleUtils.reWriteAppTag(mModuleInfo, "");
        } else {
            mModuleInfo = BLModuleUtils.reWriteAppTag(mModuleInfo, "scene-wxmp");
        }
        // The request carries exactly one device entry (device id and sub-device id), replacing
        // whatever moduledev list the copy held.
        ModuleInfo moduleInfo = new ModuleInfo(mModuleInfo);
        ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
        content.setDid(mModuleInfo.getDid());
        content.setSdid(mModuleInfo.getSubDevId());
        moduleInfo.getModuledev().clear();
        moduleInfo.getModuledev().add(content);

        new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper()).updateModuleInfo(moduleInfo, new BLModuleModel.OnEditModuleListener() {

            @Override
            public void onResult(BaseResult baseResult) {
                if (baseResult != null && baseResult.isSuccess()) {
                    // The switch click passes the opposite of the tag, so on success the two
                    // differ and the switch flips. Example: tag 0, flag FLAG_HIDDEN, so the image
                    // turns off and the tag becomes FLAG_HIDDEN.
                    if((int)mModuleEnableView.getTag() != flag){
                        if ((int)mModuleEnableView.getTag() == 0) {
                            mModuleEnableView.setImageResource(R.drawable.switch_off);
                            mModuleEnableView.setTag(BLModuleType.FLAG_HIDDEN);
                        }else{
                            mModuleEnableView.setImageResource(R.drawable.switch_on);
                            mModuleEnableView.setTag(0);
                        }
                        if (mModuleEnableView.getTag() != null) {
                            mModuleInfo.setFlag((Integer) mModuleEnableView.getTag());
                        }
                    }
                    try {
                        BLModuleInfoDao moduleDao = new BLModuleInfoDao(getHelper());
                        // The accepted module is stored locally, and MEED_REFRESH_ROOM marks room
                        // lists for refresh elsewhere.
                        moduleDao.createOrUpdate(mModuleInfo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    BLSettings.MEED_REFRESH_ROOM = true;
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                    setResult(RESULT_OK, intent);
                }
            }

            @Override
            public void onFamilyDataUpdate() {
            }
        });
    }


    /**
     * Static, holding the activity only through a weak reference, so a running upload does not
     * keep a closed screen alive; every step checks the reference first.
     */
    private static class EditModuleTask extends AsyncTask<Void, Void, FamilyEditResult>{

        private final WeakReference<CommonModuleMoreActivity> mReference;
        private BLProgressDialog progressDialog;
        private BLFamilyInfo     mBlFamilyInfo;
        private BLModuleInfo   moduleInfoTmp;
        private String mIconPath;
        private int  mFlag;

        private EditModuleTask(CommonModuleMoreActivity context, final BLModuleInfo moduleInfo, @Nullable String iconPath, int flag) {
            mReference = new WeakReference<CommonModuleMoreActivity>(context);
            // The dialog is created here, while the activity is still held, and is shown in
            // onPreExecute only if it still exists.
            progressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.saving);
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            mIconPath = iconPath;
            mFlag = flag;
            // Listed fields are copied into a new object, so the background edit does not change
            // the activity's module until the upload succeeds.
            moduleInfoTmp = new BLModuleInfo();
            moduleInfoTmp.setName(moduleInfo.getName());
            moduleInfoTmp.setRoomId(moduleInfo.getRoomId());
            moduleInfoTmp.setIconPath(moduleInfo.getIconPath());
            moduleInfoTmp.setDid(moduleInfo.getDid());
            moduleInfoTmp.setFamilyId(moduleInfo.getFamilyId());
            moduleInfoTmp.setFlag(moduleInfo.getFlag());
            moduleInfoTmp.setFollowDev(moduleInfo.getFollowDev());
            moduleInfoTmp.setModuleId(moduleInfo.getModuleId());
            moduleInfoTmp.setOrderIndex(moduleInfo.getOrderIndex());
            moduleInfoTmp.setSceneType(moduleInfo.getSceneType());
            moduleInfoTmp.setSubDevId(moduleInfo.getSubDevId());
            moduleInfoTmp.setType(moduleInfo.getType());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mReference.get() != null) {
                progressDialog.show();
            }
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // A supplied icon path and the given flag override the copied values before upload.
            if (mIconPath != null) {
                moduleInfoTmp.setIconPath(mIconPath);
            }
            moduleInfoTmp.setFlag(mFlag);
            if (mReference.get() != null) {
                return PicHttpMethod.updateModuleInfoCloud(mReference.get(), mBlFamilyInfo ,moduleInfoTmp, new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        // After a successful family data update, the screen reloads the module
                        // from the database.
                        mReference.get().refreshUI();
                    }
                });
            }
            // Returns null when the activity is gone; onPostExecute then does nothing, because it
            // checks the reference too.
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            if (mReference.get() != null) {
                CommonModuleMoreActivity activity = mReference.get();
                progressDialog.dismiss();
                // Null means no response: a network error toast. A non-zero error shows the
                // server's message. Only error 0 applies the changes locally.
                if (result == null) {
                    BLCommonUtils.toastShow(activity, R.string.str_err_network);
                } else if (result.getError() != 0) {
                    BLCommonUtils.toastShow(activity, result.getMsg());
                } else {
                    try {
                        BLModuleInfoDao moduleDao = new BLModuleInfoDao(activity.getHelper());
                        // The activity's icon path is copied into its module and redrawn only when
                        // this task carried a path.
                        if (mIconPath != null) {
                            if (activity.mIconPath != null) {
                                activity.mModuleInfo.setIconPath(activity.mIconPath);
                            }
                            activity.mBlImageLoaderUtils.displayImage(activity.mIconPath,
                                                                      activity.mIVIcon, null);
                        }
                        // Flips the switch only when the tag differs from the uploaded flag; the
                        // icon path passes the current tag, so it stays as it is.
                        if ((int)activity.mModuleEnableView.getTag() != mFlag) {
                            if ((int)activity.mModuleEnableView.getTag() == 0) {
                                activity.mModuleEnableView.setImageResource(R.drawable.switch_off);
                                activity.mModuleEnableView.setTag(BLModuleType.FLAG_HIDDEN);
                            } else {
                                activity.mModuleEnableView.setImageResource(R.drawable.switch_on);
                                activity.mModuleEnableView.setTag(0);
                            }
                            if (activity.mModuleEnableView.getTag() != null) {
                                activity.mModuleInfo
                                        .setFlag((Integer) activity.mModuleEnableView.getTag());
                            }
                        }
                        moduleDao.createOrUpdate(activity.mModuleInfo);
                        // The family version from the server is stored with the family info, after
                        // the module row is written.
                        mBlFamilyInfo.setVersion(result.getVersion());
                        activity.mApplication.mBLFamilyManager.updateFamilyInfo(activity.getHelper(), mBlFamilyInfo);
                        BLSettings.MEED_REFRESH_ROOM = true;
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_MODULE", activity.mModuleInfo);
                        intent.putExtra("INTENT_ROOM", activity.mBLRoomInfo);
                        activity.setResult(RESULT_OK, intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it reads mCategory and mTemplates directly and touches views in
     * onPostExecute.
     */
    private class QueryTemplateTask extends AsyncTask<Void, Void, NotificationTemplateResult> {
        private BLProgressDialog waitDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            waitDialog = BLProgressDialog.createDialog(CommonModuleMoreActivity.this);
            waitDialog.show();
        }

        @Override
        protected NotificationTemplateResult doInBackground(Void... params) {
            try {
                UserHeadParam param = new UserHeadParam();
                param.setLoginsession(AppContents.getUserInfo().getSession());
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Session, user id and family id go in the request header parameters; the category
                // and paging go in the JSON body.
                param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                JSONObject data = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(mCategory);
                data.put("category", jsonArray);
                data.put("companyid", AppServiceManager.getInstance().getLid());
                data.put("pagestart", 1);
                // Page 1 with a page size of Integer.MAX_VALUE asks for every template in one
                // page.
                data.put("pagesize", Integer.MAX_VALUE);
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(CommonModuleMoreActivity.this);
                NotificationTemplateResult templateResult = accessor.execute(BLApiUrls.APPFRONT.QUERY_TEMPLATE_URL(), param, data.toString(), NotificationTemplateResult.class);
                return templateResult;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(NotificationTemplateResult result) {
            super.onPostExecute(result);
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; it is printed and ignored.
                waitDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Only a successful non-empty answer overwrites the cache file and the list. An empty
            // answer keeps the cached templates and the row's visibility.
            if (result != null && result.isSuccess() && result.getTemplates().size() > 0) {
                String fileName = BLStorageUtils.PRODUCT_INFO_PATH + File.separator + mCategory;
                BLFileUtils.saveStringToFile(JSON.toJSONString(result.getTemplates()), fileName);
                mNotificationLayout.setVisibility(View.VISIBLE);
                mTemplates.clear();
                mTemplates.addAll(result.getTemplates());
            }
        }
    }
}
