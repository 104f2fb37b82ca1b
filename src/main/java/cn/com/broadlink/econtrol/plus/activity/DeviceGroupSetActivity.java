/*
 * Lets the user name the load attached to one parameter group of a module, using the group, device
 * and module passed in the intent. initData looks up the appliance already stored for that group
 * in the module's extend data so its name can prefill the input. Saving validates the name, wraps
 * it in a BLInstantiationDevGroupInfo, rebuilds the module extend and sends the module through
 * BLModulePresenter.updateModuleInfo. On success the local module copy is written to the database,
 * and the screen closes after any server result. Validation and duplicate-name messages share one
 * hint view, which is hidden again as soon as the text changes.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLRegexUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevApplianceInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.List;

/**
 * 设备组名称设置
 */
public class DeviceGroupSetActivity extends TitleActivity {

    private InputTextView mNameView;

    protected TextView mTvErrorNameRepetitionHint;

    private BLDevParamsGroupInfo mCurtSetGroupInfo;

    private BLDevApplianceInfo   mSelectApplianceInfo;

    private BLModuleInfo         mModuleInfo;

    private BLDeviceInfo         mDeviceInfo;

    /**
     * Kept so the anonymous listener and the presenter receive the activity as context.
     */
    private Context              mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_group_name_set);
        setBackWhiteVisible();

        // The group arrives as a Parcelable, the device and module as Serializable extras.
        mCurtSetGroupInfo = getIntent().getParcelableExtra("INTENT_PARAM");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");

        findView();
        setListener();

        initData();
        initView();
    }

    private void findView() {
        mNameView = (InputTextView) findViewById(R.id.name_view);
        mTvErrorNameRepetitionHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
    }

    private void initData() {

        // Lookup happens only when a device was passed; mSelectApplianceInfo is still null on the
        // first call from onCreate.
        if (mDeviceInfo != null && mSelectApplianceInfo == null) {
            List<BLInstantiationDevGroupInfo> list = BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
            if (list != null) {
                // The stored group is matched against the current group's params; no match leaves
                // the input empty.
                BLInstantiationDevGroupInfo curtSetInfo = BLModuleUtils.queryGroupInfo(list,
                        mCurtSetGroupInfo.getParams());
                if (curtSetInfo != null) {
                    mSelectApplianceInfo = curtSetInfo.getVDevice();
                }
            }
        }
    }

    private void initView() {
        if (mSelectApplianceInfo != null) {
            mNameView.setText(mSelectApplianceInfo.getName());
        }
        if (mCurtSetGroupInfo != null) {
            setTitle(mCurtSetGroupInfo.getName());
        }
        // The hint is set in code after any prefilled name and does not depend on intent data.
        mNameView.setTextHint("负载名称");
    }

    private void setListener() {
        mNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the error shown by showResult, so a stale message does not sit
                // beside corrected text.
                mTvErrorNameRepetitionHint.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.white),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        saveGroupSet();
                    }
                });
    }

    private void saveGroupSet() {
        String name = mNameView.getTextString();
        // When no appliance was stored for the group, a new one is created; its name is set again
        // below only if validation passes.
        if (mSelectApplianceInfo == null) {
            mSelectApplianceInfo = new BLDevApplianceInfo();
            mSelectApplianceInfo.setName(name);
        }
        // Checks run in order: an empty name gets the empty-name message; a name such as "   "
        // passes isEmpty but trims to empty, so it gets the special-character message along with
        // special characters and emoji.
        if (TextUtils.isEmpty(name)) {
            showResult(getString(R.string.str_settings_name_null));
        } else if (BLRegexUtils.isSpecialChar(name) || BLRegexUtils.isEmoji(name) || TextUtils.isEmpty(name.trim())) {
            showResult("名称不能包含特殊字符");
        } else {
            mSelectApplianceInfo.setName(mNameView.getTextString());
            saveSelectAppliance(mCurtSetGroupInfo, mSelectApplianceInfo);
        }

    }

    /**
     * 方法描述：修改选择设备
     * 
     * @param defaultInfo 当前设置的设备组
     * @param applianceInfo 选择的设备
     */
    private void saveSelectAppliance(BLDevParamsGroupInfo defaultInfo, BLDevApplianceInfo applianceInfo) {
        BLInstantiationDevGroupInfo groupInfo = new BLInstantiationDevGroupInfo(defaultInfo);
        // The first predefined category of the group becomes the appliance category; with none,
        // the category is left as it was.
        if (groupInfo.getPredefinedcategory() != null && groupInfo.getPredefinedcategory().size() > 0) {
            String curtCategory = groupInfo.getPredefinedcategory().get(0);
            applianceInfo.setCategory(curtCategory);
        }
        groupInfo.setVDevice(applianceInfo);
        // Without a device nothing is sent, and the screen stays open.
        if (mDeviceInfo != null) {
            modifyGroup(groupInfo);
        }
    }

    private void modifyGroup(BLInstantiationDevGroupInfo groupInfo) {
        
        // The name must be unique within the module's room; a duplicate shows the rename message
        // and stops before any request.
        if(BLModuleUtils.nameExist(getHelper(),mModuleInfo.getRoomId(),groupInfo.getVDevice().getName())){
            showResult(getString(R.string.str_scene_rename));
            return;
        }
        
        // The new extend is the module's current extend with this group's entry repackaged in.
        String newExtend = BLModuleUtils.rePackageModuleExtend(mModuleInfo.getExtend(), groupInfo);
        CreateModuleParam moduleParam = new CreateModuleParam();
        moduleParam.setUserid(AppContents.getUserInfo().getUserId());
        // The family version and id come from the static family info held by HomePageActivity,
        // which must be loaded before this screen saves.
        moduleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

        // All other module fields are copied unchanged from the local module so that only extend
        // differs in the update.
        final ModuleInfo moduleInfo = new ModuleInfo();
        moduleInfo.setModuleid(mModuleInfo.getModuleId());
        moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        moduleInfo.setModuletype(mModuleInfo.getType());
        moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
        moduleInfo.setName(mModuleInfo.getName());
        moduleInfo.setIcon(mModuleInfo.getIconPath());
        moduleInfo.setRoomid(mModuleInfo.getRoomId());
        moduleInfo.setExtend(newExtend);
        moduleInfo.setExtern(mModuleInfo.getExtern());
        // The module's device link is rebuilt from its did and sub-device id.
        ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
        moduleContent.setDid(mModuleInfo.getDid());
        moduleContent.setSdid(mModuleInfo.getSubDevId());
        moduleInfo.getModuledev().add(moduleContent);
        BLModulePresenter operator = new BLModulePresenter(mContext, HomePageActivity.mBlFamilyInfo, getHelper());
        operator.updateModuleInfo(moduleInfo, new BLModuleModel.OnEditModuleListener() {

            @Override
            public void onResult(BaseResult result) {
                // Only on success are the new extend and extern copied into the local module and
                // persisted with createOrUpdate; a database error is only logged.
                if (result != null && result.isSuccess()) {
                    mModuleInfo.setExtend(moduleInfo.getExtend());
                    mModuleInfo.setExtern(moduleInfo.getExtern());
                    try {
                        BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                        moduleInfoDao.createOrUpdate(mModuleInfo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // back() runs whether the update succeeded, failed or returned null.
                back();

            }

            @Override
            public void onFamilyDataUpdate() {

            }
        });

    }

    /**
     * One TextView serves every validation and duplicate-name message; the latest call replaces
     * the text.
     */
    private void showResult(String str) {
        mTvErrorNameRepetitionHint.setVisibility(View.VISIBLE);
        mTvErrorNameRepetitionHint.setText(str);
    }

}
