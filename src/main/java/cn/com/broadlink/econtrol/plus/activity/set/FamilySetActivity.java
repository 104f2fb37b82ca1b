/*
 * Shows and edits the settings of one family, chosen by the id passed in INTENT_FAMILY_ID: its
 * icon, location, room count, control-centre module switch and member list. For admins, when the
 * app-wide deliver flag is on, it also offers hand-over and maintenance entries. The family record
 * in mBlFamilyInfo is shared state: onCreate loads it from the family manager, and the click
 * handlers, tasks and result handlers read it. The icon, module and location paths write their
 * changes back to the local store, and the icon and location paths also return the record through
 * setResult under INTENT_DEVICE. Cloud calls run in AsyncTasks, three of which build the same
 * signed request from a fresh timestamp and key, while the maintenance status comes from user
 * private data through an Rx chain delivered on the main thread. onCreate must read projectid and
 * spaceid from the family's extend JSON before queryMaintenanceData runs, since that query returns
 * at once when either is empty.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.authorize.AuthCenterActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyNumActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyQrActivity;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconParam;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.FamilyNumResult;
import cn.com.broadlink.econtrol.plus.http.data.FilePostParam;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryMaintenanceResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UpdateModuleflagParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.family.result.BLFamilyInfoResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.lib.imageloader.core.assist.FailReason;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FamilySetActivity extends TitleActivity {

    /**
     * Request codes for the image picker and the place picker; onActivityResult tells their
     * replies apart by them, while the maintenance form uses the literal 1000.
     */
    private final static int EDIT_ICON = 4;
    private final static int EDIT_COUNTRY = 5;

    /**
     * The family shown on this screen. It is replaced after the place picker returns and after a
     * cloud refresh, so handlers read it at click time rather than holding an earlier copy.
     */
    private BLFamilyInfo mBlFamilyInfo;
    private Button mFamilyNumBtn;
    private Button mLocalElectricity;
    private LinearLayout mIconLyaout;
    private LinearLayout mRoomListLayout;
    private LinearLayout mCtrlLayout;
    private TextView mFamilyNameView;
    private ImageView mFamilyIconView;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private TextView mRoomCountView;
    private CountryContentProvider mCountryContentProvider;
    private TextView mCountryView;
    /**
     * Country, province and city names matched to the family's stored location codes. It stays
     * null until the country data loads or when the family has no location, and refreshCountryView
     * shows null as unset. It is also handed to the place picker as its starting value.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    private LinearLayout mFamilyAddressBtn;
    private LinearLayout mQrLayout;
    private ImageView mModuleEnableView;
    /**
     * Control-centre module of this family, re-read from the database on each onResume. Null hides
     * its row.
     */
    private BLModuleInfo mCtrlCentreModule;
    private View mTopLineView;
    private Button mBtnDeliver;
    private LinearLayout mMaintenanceBtn;
    private TextView mMaintenanceText;

    /**
     * Both come from the family's extend JSON; with either empty, no maintenance query is made and
     * the maintenance entry only shows a message.
     */
    private String mProjectId = null;
    private String mSpaceId = null;
    /**
     * Maintenance record for the project. Null means it is not loaded yet or the last query
     * failed; an empty instance means no record exists, which lets the form open.
     */
    private QueryMaintenanceResult mMaintenanceResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_set_layout);
        setBackWhiteVisible();

        String id = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(id);

        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mCountryContentProvider = CountryContentProvider.getInstance(this);

        // Views are bound before setListener and the init methods, which all use them.
        findView();
        setListener();
        initFamilyIconView();
        initLocationView();
        initAdminView();
        // Read after the views are set up but before queryMaintenanceData, whose early return
        // depends on these ids. A null parse result leaves both ids null, so no maintenance query
        // runs.
        JSONObject mJSONObject = JSON.parseObject(mBlFamilyInfo.getExtend());
        if (mJSONObject != null) {
            mProjectId = mJSONObject.getString("projectid");
            mSpaceId = mJSONObject.getString("spaceid");
        }
        queryMaintenanceData();
    }

    private void findView() {
        mFamilyNumBtn = (Button) findViewById(R.id.btn_family_num);
        mLocalElectricity = (Button) findViewById(R.id.btn_local_electricity);
        mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mRoomCountView = (TextView) findViewById(R.id.room_count_view);
        mCountryView = (TextView) findViewById(R.id.country_view);
        mModuleEnableView = (ImageView) findViewById(R.id.module_enable_view);
        mQrLayout = (LinearLayout) findViewById(R.id.family_qr_layout);
        mIconLyaout = (LinearLayout) findViewById(R.id.icon_layout);
        mRoomListLayout = (LinearLayout) findViewById(R.id.room_list_layout);
        mCtrlLayout = (LinearLayout) findViewById(R.id.ctrl_layout);
        mFamilyAddressBtn = (LinearLayout) findViewById(R.id.btn_family_address);

        mTopLineView = findViewById(R.id.v_top_line);
        mBtnDeliver = (Button) findViewById(R.id.btn_deliver);
        mMaintenanceBtn = (LinearLayout) findViewById(R.id.apply_maintenance_layout);
        mMaintenanceText = (TextView) findViewById(R.id.maintenance_desc_view);
    }

    /**
     * <p>Description:是否是管理员 true:是</p>
     */
    public boolean isFamilyAdmin() {
        // Compares the family's admin id with the logged-in user's id. Together with the app-wide
        // deliver flag, this gates the hand-over and maintenance entries and the cloud refresh in
        // onResume.
        return mBlFamilyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId());
    }

    private void initAdminView() {
        // Both buttons are shown only when the deliver flag and the admin check both hold. This
        // runs from onCreate and again after a cloud refresh replaces the family, so the check
        // uses the refreshed record.
        if (EControlApplication.mIsDeliver && isFamilyAdmin()) {
            mBtnDeliver.setVisibility(View.VISIBLE);
            mMaintenanceBtn.setVisibility(View.VISIBLE);
        } else {
            mBtnDeliver.setVisibility(View.GONE);
            mMaintenanceBtn.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        mIconLyaout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The bean tells the image library what to update: the family id plus fixed
                // command, type and extra values passed as given. The chosen image comes back as a
                // string in INTENT_PHONE, which onActivityResult handles under EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(0);
                updateTypeBean.setId(mBlFamilyInfo.getFamilyId());
                updateTypeBean.setIdType(String.valueOf(0));
                updateTypeBean.setOrther(String.valueOf(10));

                Intent intent = new Intent(FamilySetActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });

        mFamilyAddressBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilySetActivity.this, CountrySelectActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                // The current match, possibly null, is passed as the picker's starting value; the
                // picker's choice returns under EDIT_COUNTRY.
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, EDIT_COUNTRY);
            }
        });

        mLocalElectricity.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, LocalElectricityActivity.class);
                startActivity(intent);
            }
        });

        mFamilyNumBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new QueryFamilyNumTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

        mQrLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, FamilyQrActivity.class);
                startActivity(intent);
            }
        });

        mBtnDeliver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                // Opens the same QR screen as the QR row, but with INTENT_TYPE set to true, which
                // the QR row leaves out.
                intent.putExtra("INTENT_TYPE", true);
                intent.setClass(FamilySetActivity.this, FamilyQrActivity.class);
                startActivity(intent);
            }
        });

        mRoomListLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this, FamilyRoomListActivity.class);
                startActivity(intent);
                // Reports this click through the app's data-upload helper with two fixed codes.
                BLAppDataUploadUtils.UserClick.onClickFunEntry(2, 2);
            }
        });

        mModuleEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // While the module is null its row is hidden, and a click does nothing.
                if (mCtrlCentreModule != null) {
                    new EditStbChannelTask().execute(mCtrlCentreModule);
                }
            }
        });

        mMaintenanceBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The checks run in order. Missing project or space id shows a message. A record
                // not yet loaded shows a network error and retries the query. An empty status
                // label shows another message. Otherwise the form opens.
                if (TextUtils.isEmpty(mProjectId) || TextUtils.isEmpty(mSpaceId)) {
                    BLToast.show(FamilySetActivity.this,
                            "\u5f53\u524d\u5bb6\u5ead\u6682\u4e0d\u652f\u6301\u7533\u8bf7\u7ef4\u62a4");
                } else if (mMaintenanceResult == null) {
                    BLToast.show(FamilySetActivity.this, R.string.err_network);
                    queryMaintenanceData();
                } else if (TextUtils.isEmpty(mMaintenanceText.getText())) {
                    BLToast.show(FamilySetActivity.this,
                            "\u540c\u9879\u76ee\u4e0d\u652f\u6301\u591a\u4e2a\u5bb6\u5ead\u540c\u65f6\u7533\u8bf7\u7ef4\u62a4");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MAINTENANCE", mMaintenanceResult);
                    intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);
                    intent.setClass(FamilySetActivity.this, ApplyMaintenanceActivity.class);
                    // RESULT_OK on request 1000 makes onActivityResult query the status again.
                    startActivityForResult(intent, 1000);
                }
            }
        });
    }

    private void initFamilyIconView() {
        // Falls back to the default family drawable both when loading fails and when it completes
        // without a bitmap.
        mBlImageLoaderUtils.displayImage(mBlFamilyInfo.getIconPath(), mFamilyIconView, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if(loadedImage != null) {
                    ((ImageView)view).setImageBitmap(loadedImage);
                } else {
                    ((ImageView)view).setImageResource(R.drawable.default_family_bg);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView)view).setImageResource(R.drawable.default_family_bg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // INTENT_PHONE holds either a local file path or a server-relative path. When the file
            // exists the task uploads it; otherwise the family icon is set to BASE_FAMILY_URL plus
            // that string.
            String filePath = data.getStringExtra("INTENT_PHONE");
            EditTaskFamilyIconTask task = new EditTaskFamilyIconTask();
            if (!(new File(filePath).exists())) {
                task.setLocalFile(false);
            }
            task.execute(filePath);
        } else if (requestCode == EDIT_COUNTRY && resultCode == RESULT_OK) {
            // The picker saved the place into the stored family: this screen and the home page
            // (request 4's INTENT_DEVICE) take that family back.
            mMatchCountryProvinceInfo = data.getParcelableExtra("INTENT_VALUE");
            mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(mBlFamilyInfo.getFamilyId());
            setResult(RESULT_OK, new Intent().putExtra("INTENT_DEVICE", mBlFamilyInfo));
            // Redraws the label from the match the picker returned, not from the re-read family's
            // location codes.
            refreshCountryView();
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            queryMaintenanceData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initView re-reads the name, room count and module switch from the local database on
        // every resume, so database changes made while this screen was hidden show when it
        // returns.
        initView();
        if (EControlApplication.mIsDeliver && isFamilyAdmin()) {
            if (mBlFamilyInfo != null) {
                // On each resume for a deliver-mode admin, this family is fetched again from the
                // cloud, and the screen may close if the family no longer exists there.
                new DownLoadFamilyDataTask(mBlFamilyInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        }
    }

    private void initView() {
        setTitle(mBlFamilyInfo.getName());
        if (mBlFamilyInfo != null) {
            mFamilyNameView.setText(mBlFamilyInfo.getName());

            try {
                // The room count is the size of the family's full room list. A database error is
                // only logged and leaves the previous text.
                int number = new FamilyRoomRelationDao(getHelper()).queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()).size();
                mRoomCountView.setText(getString(R.string.str_settings_place_number_of_room, number + ""));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        initModuleEnableView();
    }

    private void initLocationView() {
        // Country data may load asynchronously. Only state 0 is acted on: the family's country,
        // province and city codes are then matched to names. Any other state, or a family without
        // a location, leaves the label as it was.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {

            @Override
            public void onDownLoad(int state) {
                if (state == 0) {
                    FamilyLocation mFamilyLocation = mBlFamilyInfo.getLocationObject();
                    if (mFamilyLocation != null) {
                        mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(
                            mFamilyLocation.getCountry(), mFamilyLocation.getProvince(), mFamilyLocation.getCity());

                        refreshCountryView();
                    }
                }
            }
        });
    }

    /**
     * Builds the label as the country, then the province and the city, each preceded by a space
     * when present. For example, a match with a country and a city but no province gives "Country
     * City". A null match shows the unset string.
     */
    private void refreshCountryView() {
        if (mMatchCountryProvinceInfo != null) {
            mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo().getCountry());

            if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo().getProvince());
            }

            if (mMatchCountryProvinceInfo.getCityInfo() != null) {
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getCityInfo().getCity());
            }
        } else {
            mCountryView.setText(R.string.str_settings_safety_unsetting);
        }
    }

    private void initModuleEnableView() {
        try {
            // The switch shows off when the module's flag equals FLAG_HIDDEN and on for any other
            // value. A database error is only logged and leaves the row as it was.
            mCtrlCentreModule = new BLModuleInfoDao(getHelper()).queryCtrCentreModuleInfo(mBlFamilyInfo.getFamilyId());
            if (mCtrlCentreModule == null) {
                mCtrlLayout.setVisibility(View.GONE);
            } else {
                mCtrlLayout.setVisibility(View.VISIBLE);
                mModuleEnableView.setImageResource(mCtrlCentreModule.getFlag() == BLModuleType.FLAG_HIDDEN
                    ? R.drawable.switch_off : R.drawable.switch_on);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the authorization centre for this family. Its View parameter matches Android's
     * click-handler signature.
     */
    public void authCenter(View view) {
        Intent intent = new Intent();
        intent.setClass(this, AuthCenterActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
        startActivity(intent);
    }

    /**
     * Loads the family's members from the cloud, then their user profiles through BLAccount, and
     * on success opens the member screen with both.
     */
    class QueryFamilyNumTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {

        BLProgressDialog progressDialog;
        /**
         * Kept as a field so onPostExecute can forward the raw member reply to the member screen.
         */
        private FamilyNumResult familyNumResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {
            BLGetUserInfoResult userInfoResult = null;
            // Each signed call starts with a fresh timestamp and key. Without an error-free one,
            // the task returns null and onPostExecute shows a network error.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                EditFamilyIconParam editFamilyIconParam = new EditFamilyIconParam();
                editFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                editFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                String dataParamStr = JSON.toJSONString(editFamilyIconParam);
                // The JSON payload is AES-encrypted with the returned key. The header carries the
                // timestamp and an MD5 signature over the plain JSON, a fixed string, the same
                // timestamp and the user id, so payload and signature must come from the same JSON
                // string.
                byte[] sendData = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), dataParamStr);

                UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(dataParamStr + "<APP_SIGN_KEY>" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(FamilySetActivity.this);
                familyNumResult = postAccessor.execute(BLApiUrls.Family.FAMILY_NUM_QUERY(), userHeadParam, sendData, FamilyNumResult.class);
                if (familyNumResult != null && familyNumResult.getError() == 0 && familyNumResult.getFamilymember() != null) {
                    List<BLGetUserInfoResult.UserInfo> userinfoList = new ArrayList<>();
                    List<String> userId = new ArrayList<>();
                    // user info is queried in batches of 20 ids
                    for (FamilyNumResult.FamilyNumInfo info : familyNumResult.getFamilymember()) {
                        userId.add(info.getUserid());
                        if (userId.size() == 20 || familyNumResult.getFamilymember().indexOf(info) == familyNumResult.getFamilymember().size() - 1) {
                            userInfoResult = BLAccount.getUserInfo(userId);
                            if (userInfoResult != null && userInfoResult.getError() == 0) {
                                userinfoList.addAll(userInfoResult.getInfo());
                                userId.clear();
                            } else {
                                return userInfoResult;
                            }
                        }
                    }
                    // The last batch's result object is reused to carry all collected profiles.
                    // With an empty member list the loop never runs, userInfoResult stays null,
                    // and the screen shows a network error.
                    if (userInfoResult != null) {
                        userInfoResult.setInfo(userinfoList);
                    }
                    return userInfoResult;
                }
            }
            return userInfoResult;
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes on both success
            // and failure.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {

                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);
                ArrayList<BLGetUserInfoResult.UserInfo> userInfos = new ArrayList<>();
                // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
                userInfos.addAll(result.getInfo());
                intent.putParcelableArrayListExtra("INTENT_ARRAY", userInfos);
                intent.putExtra("INTENT_ACTION", familyNumResult);
                intent.setClass(FamilySetActivity.this, FamilyNumActivity.class);
                startActivity(intent);

            } else {
                BLToast.show(FamilySetActivity.this, R.string.err_network);
            }
        }
    }

    /**
     * Changes the family icon, either by uploading a local image file or by pointing the family at
     * a server image; onActivityResult clears isLocalFile for the second case.
     */
    private class EditTaskFamilyIconTask extends AsyncTask<String, Void, EditFamilyIconResult> {
        BLProgressDialog blProgressDialog;
        private boolean isLocalFile = true;

        public void setLocalFile(boolean isLocalFile) {
            this.isLocalFile = isLocalFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilySetActivity.this,R.string.str_common_uploading);
            blProgressDialog.show();
        }

        @Override
        protected EditFamilyIconResult doInBackground(String... params) {
            // Local file: a multipart post carries the encrypted parameters, including the family
            // version, as text and the image as picdata. A failed timestamp request falls through
            // to return null, which onPostExecute ignores after closing the dialog.
            if (isLocalFile) {
                RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
                if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                    EditFamilyIconParam editFamilyIconParam = new EditFamilyIconParam();
                    editFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                    editFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                    editFamilyIconParam.setVersion(mBlFamilyInfo.getVersion());

                    String dataParamStr = JSON.toJSONString(editFamilyIconParam);
                    byte[] sendData = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), dataParamStr);

                    UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(dataParamStr + "<APP_SIGN_KEY>" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                    FilePostParam filePostParam = new FilePostParam();
                    filePostParam.setText(sendData);
                    filePostParam.setPicdata(new File(params[0]));
                    BLHttpPostFileAccessor postAccessor = new BLHttpPostFileAccessor(FamilySetActivity.this);
                    return postAccessor.execute(BLApiUrls.Family.EDIT_FAMILY_ICON(), userHeadParam, filePostParam, EditFamilyIconResult.class);
                }
            } else {
                // Server image: the SDK's modify call takes a full family record, so every field
                // is copied from the current family and only the icon path is new.
                cn.com.broadlink.family.params.BLFamilyInfo mBLFamilyInfo2 = new cn.com.broadlink.family.params.BLFamilyInfo();
                mBLFamilyInfo2.setFamilyId(mBlFamilyInfo.getFamilyId());
                mBLFamilyInfo2.setFamilyVersion(mBlFamilyInfo.getFamilyVersion());
                mBLFamilyInfo2.setFamilyIconPath(BLApiUrls.BASE_FAMILY_URL + params[0]);
                mBLFamilyInfo2.setFamilyName(mBlFamilyInfo.getName());
                mBLFamilyInfo2.setFamilyDescription(mBlFamilyInfo.getDescription());
                mBLFamilyInfo2.setFamilyPostcode(mBlFamilyInfo.getPostcode());
                mBLFamilyInfo2.setFamilyMailaddress(mBlFamilyInfo.getAddress());
                mBLFamilyInfo2.setFamilyCountry(mBlFamilyInfo.getCountry());
                mBLFamilyInfo2.setFamilyProvince(mBlFamilyInfo.getProvince());
                mBLFamilyInfo2.setFamilyCity(mBlFamilyInfo.getCity());
                mBLFamilyInfo2.setFamilyArea(mBlFamilyInfo.getArea());
                mBLFamilyInfo2.setFamilyLimit(mBlFamilyInfo.getPermissions());
                mBLFamilyInfo2.setFamilyLongitude((int) mBlFamilyInfo.getLongitude());
                mBLFamilyInfo2.setFamilyLatitude((int) mBlFamilyInfo.getLatitude());
                mBLFamilyInfo2.setFamilyOrder(mBlFamilyInfo.getOrderIndex());
                BLFamilyInfoResult infoResult = BLFamily.modifyFamilyInfo(mBLFamilyInfo2);
                // The SDK reply is mapped into the same EditFamilyIconResult type as the upload
                // path, so onPostExecute handles both alike. The icon path and version stay unset
                // when the reply has no family.
                if (infoResult != null) {
                    EditFamilyIconResult iconResult = new EditFamilyIconResult();
                    iconResult.setError(infoResult.getError());
                    iconResult.setStatus(infoResult.getStatus());
                    iconResult.setMsg(infoResult.getMsg());
                    cn.com.broadlink.family.params.BLFamilyInfo mFamilyInfo = infoResult.getFamilyInfo();
                    if (mFamilyInfo != null) {
                        iconResult.setIconpath(mFamilyInfo.getFamilyIconPath());
                        iconResult.setVersion(mFamilyInfo.getFamilyVersion());
                    }
                    return iconResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(EditFamilyIconResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The new icon path and version are saved to the local store and returned to the
                // caller under INTENT_DEVICE, and then the icon is redrawn.
                mBlFamilyInfo.setIconPath(result.getIconpath());
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                setResult(RESULT_OK, new Intent().putExtra("INTENT_DEVICE", mBlFamilyInfo));
                initFamilyIconView();
            }
        }
    }

    /**
     * Fetches the cloud copy of the given family and mirrors it locally: state 1 replaces the
     * stored family, state 2 removes it, and any other state changes nothing.
     */
    private class DownLoadFamilyDataTask extends AsyncTask<String, Void, Boolean> {
        private BLFamilyInfo switchFamily;
        private BLProgressDialog progressDialog;
        private int mFamilyState = -1; // 家庭的状态，0新添加的家庭，1更新的家庭，2删除的家庭
        private final int FAMILY_ISNEW = 0;
        private final int FAMILY_UPDATE = 1;
        private final int FAMILY_DELETE = 2;

        public DownLoadFamilyDataTask(BLFamilyInfo switchFamily) {
            super();
            this.switchFamily = switchFamily;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this,R.string.downing);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            List<FamilyDataInfo> requestFamilyList = null;

            MyFamilyVersionInfo familyVersionInfo = new MyFamilyVersionInfo();
            familyVersionInfo.setFamilyid(switchFamily.getFamilyId());
            familyVersionInfo.setVersion("");

            List<MyFamilyVersionInfo> versionInfos = new ArrayList<MyFamilyVersionInfo>();
            versionInfos.add(familyVersionInfo);

            requestFamilyList = mApplication.mBLFamilyManager.loadCloudFamilyData(versionInfos);
            if (requestFamilyList != null) {
                // Only the first returned entry is read, since only one family was requested.
                mFamilyState = requestFamilyList.get(0).getFamilystate();
                if (mFamilyState == FAMILY_UPDATE) { // 更新
                    // On update, the stored family is deleted and the returned list is then
                    // written back.
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                    mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), requestFamilyList);
                } else if (mFamilyState == FAMILY_DELETE) { // 删除
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                }
                return true;
            }

            // Only success returns a value; a null list returns null, and onPostExecute then just
            // closes the dialog.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean succ) {
            super.onPostExecute(succ);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (succ != null && succ) {
                // On update the family is re-read. If it can't be found, the screen shows a
                // message and leaves through back(), as it does when the cloud reports the family
                // deleted.
                if (mFamilyState == FAMILY_UPDATE) {
                    mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(switchFamily.getFamilyId());
                    if (mBlFamilyInfo != null) {
                        initAdminView();
                    } else {
                        BLToast.show(FamilySetActivity.this, "该家庭已经不存在");
                        back();
                    }
                } else if (mFamilyState == FAMILY_DELETE) {
                    BLToast.show(FamilySetActivity.this, "该家庭已经不存在");
                    back();
                }
            }
        }

    }

    /**
     * Flips the control-centre module between hidden and shown on the server, then applies the
     * same flip locally.
     */
    private class EditStbChannelTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {
        private BLModuleInfo mInfo;
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            FamilyEditResult familyEditResult = null;
            // mInfo is the same object as mCtrlCentreModule, so the local flip in onPostExecute
            // also changes the activity's field.
            mInfo = params[0];
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                UpdateModuleflagParam editFamilyChangeParam = new UpdateModuleflagParam();
                editFamilyChangeParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                editFamilyChangeParam.setModuleid(mInfo.getModuleId());
                editFamilyChangeParam.setUserid(AppContents.getUserInfo().getUserId());
                editFamilyChangeParam.setVersion(mBlFamilyInfo.getVersion());
                // toggles the module flag between 2 and 0
                editFamilyChangeParam.setNewflag(mInfo.getFlag() == BLModuleType.FLAG_HIDDEN ? 0 : BLModuleType.FLAG_HIDDEN);

                String dataParamStr = JSON.toJSONString(editFamilyChangeParam);
                byte[] sendData = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), dataParamStr);

                UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(dataParamStr + "<APP_SIGN_KEY>" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(FamilySetActivity.this);
                familyEditResult = accesser.execute(BLApiUrls.Family.EDIT_MODULE_FLAG(), mBlFamilyInfo.getFamilyId(), userHeadParam,
                    sendData, FamilyEditResult.class);
            }

            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (result != null && result.getError() == 0) {
                // The server returns a new family version; storing it means the next edit sends
                // that version.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                try {
                    BLModuleInfoDao infoDao = new BLModuleInfoDao(getHelper());
                    // Mirrors the flag sent in doInBackground: FLAG_HIDDEN becomes 0, and any
                    // other value becomes FLAG_HIDDEN. For example, a flag of 1 is sent and stored
                    // as FLAG_HIDDEN, and the switch then shows off.
                    mInfo.setFlag(mInfo.getFlag() == BLModuleType.FLAG_HIDDEN ? 0 : BLModuleType.FLAG_HIDDEN);
                    infoDao.createOrUpdate(mInfo);
                    mModuleEnableView.setImageResource(mInfo.getFlag() == BLModuleType.FLAG_HIDDEN
                        ? R.drawable.switch_off : R.drawable.switch_on);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the project's maintenance record from user private data under the key "Familyreq_"
     * plus the project id; project "p1", for example, uses "Familyreq_p1". The query runs on an IO
     * thread, and the label is updated on the main thread.
     */
    private void queryMaintenanceData() {
        BLPrivateDataManager manager = new BLPrivateDataManager(this);
        if (TextUtils.isEmpty(mProjectId) || TextUtils.isEmpty(mSpaceId)) {
            return;
        }

        manager.operateUserPrivateData("query",
                "Familyreq_" + mProjectId, null, BLDataBaseResult.class)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<BLDataBaseResult>() {
                    @Override
                    public void onNext(@NotNull BLDataBaseResult baseResult) {
                        // Reset first, so a failed or empty reply can't leave an older record in
                        // place.
                        mMaintenanceResult = null;
                        if (baseResult != null && baseResult.succeed()) {
                            PrivateDataResult privateDataResult = baseResult.getDataObject(PrivateDataResult.class);
                            if (privateDataResult != null) {
                                List<PrivateDataInfo> list = privateDataResult.getDataList();
                                if (list != null && list.size() > 0) {
                                    PrivateDataInfo privateDataInfo = list.get(0);
                                    if (!TextUtils.isEmpty(privateDataInfo.getData())) {
                                        // Only the first entry's data string is parsed; an empty
                                        // string leaves the record null.
                                        mMaintenanceResult = JSON.parseObject(privateDataInfo.getData(), QueryMaintenanceResult.class);
                                    }
                                }
                            }
                        }
                        // A record for this space shows its status, or the fixed default text when
                        // the status is blank. A record for another space shows the default text
                        // only when its status is blank; otherwise the label is left unchanged,
                        // and the click handler treats an empty label as a block.
                        if (mMaintenanceResult != null) {
                            if (mSpaceId.equals(mMaintenanceResult.getSpaceid())) {
                                if (!TextUtils.isEmpty(mMaintenanceResult.getStatus())) {
                                    mMaintenanceText.setText(mMaintenanceResult.getStatus());
                                } else {
                                    mMaintenanceText.setText("\u672a\u7533\u8bf7");
                                }
                            } else {
                                if (TextUtils.isEmpty(mMaintenanceResult.getStatus())) {
                                    mMaintenanceText.setText("\u672a\u7533\u8bf7");
                                }
                            }
                        } else {
                            // When no record exists, an empty result is stored, so the click
                            // handler opens the form instead of retrying the query.
                            mMaintenanceResult = new QueryMaintenanceResult();
                            mMaintenanceText.setText("\u672a\u7533\u8bf7");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // With the record null, the next click on the maintenance entry shows a
                        // network error and queries again.
                        mMaintenanceResult = null;
                        BLToast.show(FamilySetActivity.this, R.string.err_network);
                    }
                    @Override
                    public void onComplete() { }
                });
    }
}
