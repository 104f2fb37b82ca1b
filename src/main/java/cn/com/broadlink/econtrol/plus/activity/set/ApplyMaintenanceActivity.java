/*
 * Lets a user create, edit, delete or sync a maintenance request stored as user private data under
 * a key built from the family's project id. onCreate reads the request and the family from the
 * intent, then runs findView, initView and setListener in that order, since the later two use the
 * views that findView binds. Save and delete send the whole request as JSON through
 * operateMaintenanceData, which closes the screen with RESULT_OK when the server reports success.
 * For a request whose status is 已处理, sync posts the request's stored code to the device-add
 * endpoint and, on success, deletes the request and posts it on the EventBus.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryMaintenanceResult;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class ApplyMaintenanceActivity extends TitleActivity {

    private Button mDelButton;
    private Button mSaveButton;
    private Button mSyncButton;

    private TextView mTvComplete;
    private EditText mContentEdit;

    private BLFamilyInfo mFamilyInfo;
    /**
     * The request being shown. initView fills defaults into it when its status is empty, and the
     * save listener writes message, status and time into it before it is serialized whole.
     */
    private QueryMaintenanceResult mMaintenanceResult;
    /**
     * Project id read from the family's extend JSON. It forms the private-data key Familyreq_ plus
     * this id, and is left null when the extend text parses to null.
     */
    private String mProjectId;
    private BLPrivateDataManager privateDataManager;

    /**
     * Device-add endpoint using the linking-code action. joinFamilyByCode posts a JSON body with a
     * qrcode field to it.
     */
    private final String JOIN_FAMILY_URL =
            BLApiUrls.BASE_APP_MANAGE + "/appfront/v1/deviceadd?action=bylinkingcode&createall=true";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_maintenance_layout);
        setBackWhiteVisible();
        // initView dereferences both extras, so callers must pass the maintenance request and the
        // family.
        mMaintenanceResult = getIntent().getParcelableExtra("INTENT_MAINTENANCE");
        mFamilyInfo = (BLFamilyInfo) getIntent().getSerializableExtra("INTENT_FAMILY");
        privateDataManager = new BLPrivateDataManager(this);
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mDelButton = findViewById(R.id.btn_del);
        mSaveButton = findViewById(R.id.btn_save);
        mSyncButton = findViewById(R.id.btn_sync);
        mContentEdit = findViewById(R.id.et_maintenance_content);
        mTvComplete = findViewById(R.id.tv_maintenance_over);
    }

    /**
     * An empty status marks a new request, which is filled from the logged-in user and the family,
     * with the delete button hidden. The 已处理 status switches to sync mode with no save or editing.
     * Any other status keeps editing and shows delete.
     */
    private void initView() {
        // Stays empty when the extend JSON parses to null, so a new request then gets an empty
        // space id.
        String spaceId = "";
        JSONObject object = JSON.parseObject(mFamilyInfo.getExtend());
        if (object != null) {
            mProjectId = object.getString("projectid");
            spaceId = object.getString("spaceid");
        }
        if (TextUtils.isEmpty(mMaintenanceResult.getStatus())) {
            mMaintenanceResult.setCode("");
            mMaintenanceResult.setNickname(AppContents.getUserInfo().getUserNickName());
            String userName = AppContents.getUserInfo().getUserName();
            // A user name that isPhone accepts goes into phone, and anything else goes into email.
            // The other field is set to an empty string.
            if (BLCommonUtils.isPhone(userName)) {
                mMaintenanceResult.setPhone(userName);
                mMaintenanceResult.setEmail("");
            } else {
                mMaintenanceResult.setPhone("");
                mMaintenanceResult.setEmail(userName);
            }
            mMaintenanceResult.setFamilyname(mFamilyInfo.getName());
            mMaintenanceResult.setSpaceid(spaceId);
        }
        if ("已处理".equals(mMaintenanceResult.getStatus())) {
            mSaveButton.setVisibility(View.GONE);
            mContentEdit.setVisibility(View.GONE);
            setTitle(R.string.str_data_sync);
        } else {
            mTvComplete.setVisibility(View.GONE);
            mSyncButton.setVisibility(View.GONE);
            if (TextUtils.isEmpty(mMaintenanceResult.getStatus())) {
                mDelButton.setVisibility(View.GONE);
            }
            setTitle(R.string.str_apply_maintenance);
        }
        // Runs in every mode. For a new request this shows whatever message the intent object
        // already held.
        mContentEdit.setText(mMaintenanceResult.getMessage());
    }

    private void setListener() {
        mSaveButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                String content = mContentEdit.getText().toString();
                // An empty message is ignored, with no feedback to the user.
                if (!TextUtils.isEmpty(content)) {
                    // The key is chosen before setStatus below. Otherwise every save would see a
                    // non-empty status and be sent as an update. Either way the request is then
                    // marked 未处理 and stamped with the current time.
                    String key = TextUtils.isEmpty(mMaintenanceResult.getStatus()) ? "add" : "update";
                    mMaintenanceResult.setMessage(content);
                    mMaintenanceResult.setStatus("未处理");
                    mMaintenanceResult.setTime(BLCommonUtils.getNowString());
                    operateMaintenanceData(key);
                }
            }
        });
        mDelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Deletion needs confirmation. Only the positive button sends the del operation.
                BLAlert.showDilog(ApplyMaintenanceActivity.this, R.string.str_common_hint,
                        R.string.delete_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                operateMaintenanceData("del");
                            }
                        });
            }
        });
        mSyncButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Sync also needs confirmation before the code is posted.
                BLAlert.showDilog(ApplyMaintenanceActivity.this, R.string.str_common_hint,
                        R.string.str_sync_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                joinFamilyByCode();
                            }
                        });
            }
        });
    }

    /**
     * Sends key (add, update or del) with the serialized request under Familyreq_ plus the project
     * id. The work runs on the io scheduler and the reply is handled on the main thread. Success
     * sets RESULT_OK and finishes. A reply that is not a success leaves the screen open without a
     * message, and an error shows the network toast.
     */
    private void operateMaintenanceData(final String key) {
        privateDataManager
                .operateUserPrivateData(key,
                        "Familyreq_" + mProjectId,
                        JSON.toJSONString(mMaintenanceResult),
                        BLBaseResult.class)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<BLBaseResult>() {

                    @Override
                    public void onError(Throwable e) {
                        BLCommonUtils.toastShow(ApplyMaintenanceActivity.this, R.string.err_network);
                    }

                    @Override
                    public void onNext(@NotNull BLBaseResult blDataBaseResult) {
                        if (blDataBaseResult.succeed()) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void joinFamilyByCode() {
        // Without a stored code, nothing is sent and no feedback is shown.
        if (!TextUtils.isEmpty(mMaintenanceResult.getCode())) {
            Observable.create(new ObservableOnSubscribe<BLDataBaseResult>() {
                @Override
                public void subscribe(ObservableEmitter<BLDataBaseResult> emitter) {
                    JSONObject object = new JSONObject();
                    String code = mMaintenanceResult.getCode();
                    // Every occurrence of -v2 is removed, so abc-v2 is sent as abc. Codes that
                    // lack it are sent unchanged.
                    object.put("qrcode", code.contains("-v2") ? code.replace("-v2", "") : code);
                    Map<String, String> header = new HashMap<String, String>();
                    // The message id is made distinct per call by appending the current time in
                    // milliseconds.
                    header.put("messageid", "ihc_toic_" + System.currentTimeMillis());
                    header.put("companyid", BLLet.getCompanyid());
                    header.put("loginsession", AppContents.getUserInfo().getSession());
                    header.put("userid", AppContents.getUserInfo().getUserId());
                    header.put("licenseid", BLLet.getLicenseId());
                    header.put("content-type", "application/json");
                    // The HTTP post runs inside subscribe, so it happens on the io scheduler set
                    // below. Its single result is emitted, then the stream completes.
                    emitter.onNext(new BLHttpPostAccessor(ApplyMaintenanceActivity.this).execute(JOIN_FAMILY_URL, header, object.toString(), BLDataBaseResult.class));
                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<BLDataBaseResult>() {
                        @Override
                        public void onNext(@NotNull BLDataBaseResult blDataBaseResult) {
                            BLLog.d(getPackageName(), "joinFamily: " + JSON.toJSONString(blDataBaseResult));
                            // On success the request is deleted, and that delete finishes the
                            // activity if it succeeds too. The EventBus post happens at once,
                            // before the delete reply arrives.
                            if (blDataBaseResult.succeed()) {
                                operateMaintenanceData("del");
                                EventBus.getDefault().post(mMaintenanceResult);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors from the post reach here, such as exceptions thrown inside
                            // subscribe. They show the same network toast as the save path and
                            // leave the request unchanged.
                            BLCommonUtils.toastShow(ApplyMaintenanceActivity.this, R.string.err_network);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }
}
