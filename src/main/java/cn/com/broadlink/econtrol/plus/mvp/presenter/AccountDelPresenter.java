/*
 * Deletes a user account in two server phases after the user proves ownership with a verification
 * code. A UI first calls checkVerifyCode, which posts an encrypted, token-signed request and
 * reports the outcome through ICheckVCodeListener. deleteAccountTask then removes all family data
 * on the server, clears local family relations, and chains into deleteBLAccount to destroy the
 * account itself. Every network call runs on the RxJava io scheduler and delivers results on the
 * Android main thread. Progress is reported as numbered steps through IDelAccountListener.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.Handler;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.BLAccountEncryptAPI;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLCommonTools;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLRegexUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.mvp.data.ParamCheckVerifyCode;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceFactory;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCloudService;
import cn.com.broadlink.econtrol.plus.okhttp.service.AppCommonService;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single process-wide instance, obtained only through getInstance, holds the Context that is
 * used for toasts, error messages and the family manager.
 */
public class AccountDelPresenter {

    /**
     * The %s placeholder is filled with AppServiceFactory.HSOT when the request is built.
     */
    private static final String CHECK_VERIFY_CODE_URL = "https://%s/account/checkverifycode";
    /**
     * Appended to the JSON body before hashing it into the request token.
     */
    private static final String ACCOUNT_BODY_ENCRYPT = BLAccountEncryptAPI.a().blAccountBodyEncrypt();
    /**
     * Appended to the timestamp before hashing it into the AES key, so the key changes every
     * second.
     */
    private static final String ACCOUNT_TOKEN_ENCRYPT = BLAccountEncryptAPI.a().blAccountTokenEncrypt();
    private static AccountDelPresenter mAccountDelPresenter;
    private Context mContext;

    private AccountDelPresenter(Context context) {
        this.mContext = context;
    }

    /**
     * Created lazily on first use; the context from that first call is kept, and contexts passed
     * on later calls are ignored.
     */
    public static AccountDelPresenter getInstance(Context context) {
        if (mAccountDelPresenter == null) {
            mAccountDelPresenter = new AccountDelPresenter(context);
        }
        return mAccountDelPresenter;
    }

    /**
     * The dialog is shown when the subscription starts and dismissed in onComplete, so it closes
     * on both success and error.
     */
    public void checkVerifyCode(final String account, final String vCode, final BLProgressDialog blProgressDialog, final ICheckVCodeListener listener) {
        checkVerifyCodeService(account, vCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BLBaseResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (blProgressDialog != null) {
                            blProgressDialog.show();
                        }
                    }

                    @Override
                    public void onNext(BLBaseResult result) {
                        // There are three outcomes: success calls the listener, a non-null failure
                        // is turned into a localized message from its error code, and a null
                        // result only raises a toast.
                        if (result != null && result.succeed()) {
                            if (listener != null) {
                                listener.checkVCodeSuccess();
                            }
                        } else if (result != null) {
                            if (listener != null) {
                                listener.showErrorTip(BLHttpErrCode.getErrorMsg(mContext, result.getError()));
                            }
                        } else {
                            BLToast.show(mContext, "checkVerifyCode null");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        BLToast.show(mContext, e.getMessage());
                        // RxJava never calls onComplete after onError, so it is called by hand
                        // here to dismiss the progress dialog.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        if (blProgressDialog != null) {
                            blProgressDialog.dismiss();
                        }
                    }
                });
    }


    /**
     * Reports onDestroyStep(0) at the start and 1 after the server clears family data;
     * deleteBLAccount then reports 2 and 3. A failure in either phase stops the chain with
     * onDestroyFail(1) or onDestroyFail(2).
     */
    public void deleteAccountTask(final String account, final String vCode, final IDelAccountListener listener) {
        deleteAllFamilyData(account, vCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (listener != null) {
                            listener.onDestroyStep(0);
                        }
                    }

                    @Override
                    public void onNext(BaseResult result) {
                        if (result != null && result.isSuccess()) {
                            if (listener != null) {
                                listener.onDestroyStep(1);
                                // Local relations are cleared only after the server confirms, and
                                // before the account is destroyed. The DatabaseHelper comes from
                                // the listener, so this step and the account deletion run only
                                // when a listener is present.
                                BLFamilyManager.getInstance(mContext).deleteAllFamilyUserFamilyRelation(listener.getDBHelper());
                                deleteBLAccount(account, vCode, listener);
                            }
                        } else {
                            // A null or unsuccessful result goes through the same failure path as
                            // a thrown error, which reports step 1.
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onDestroyFail(1);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    private void deleteBLAccount(final String account, final String vCode, final IDelAccountListener listener) {
        deleteAccount(account, vCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BLBaseResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BLBaseResult result) {
                        if (result != null && result.succeed()) {
                            if (listener != null) {
                                listener.onDestroyStep(2);
                                listener.onDestroyStep(3);
                                // The Handler is built inside onNext, which runs on the main
                                // thread because of observeOn, so it gets the main Looper. Success
                                // is shown 500 ms after steps 2 and 3 are reported.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDestroySuccess();
                                    }
                                }, 500);
                            }
                        } else {
                            // An unsuccessful or null destroy result is reported as failure at
                            // step 2.
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onDestroyFail(2);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * fromCallable defers the blocking HTTP call until subscription, so it runs on whatever
     * scheduler subscribeOn sets.
     */
    private Observable<BLBaseResult> checkVerifyCodeService(final String account, final String vCode) {
        return Observable.fromCallable(new Callable<BLBaseResult>() {
            @Override
            public BLBaseResult call() throws Exception {
                return checkVerifyCode(account, vCode);
            }
        });
    }

    private Observable<BLBaseResult> deleteAccount(final String account, final String vCode) {
        return Observable.fromCallable(new Callable<BLBaseResult>() {
            @Override
            public BLBaseResult call() throws Exception {
                // The second argument is passed as null, and the account is identified by the
                // account string and the verification code alone.
                return BLAccount.destroyAccount(account, null, vCode);
            }
        });
    }



    /**
     * Signs and encrypts the payload before sending it. For example, 1700000000123 ms gives the
     * timestamp "1700000000", and the key is the md5 of that string plus the token secret, parsed
     * into bytes. blockingSingle blocks the caller, which is safe here only because
     * checkVerifyCodeService runs it on the io scheduler.
     */
    private BLBaseResult checkVerifyCode(String account, String code) {
        String url = String.format(CHECK_VERIFY_CODE_URL, AppServiceFactory.HSOT);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String key = BLCommonTools.md5(timestamp + ACCOUNT_TOKEN_ENCRYPT);

        ParamCheckVerifyCode param = new ParamCheckVerifyCode();

        // Any account that fails the email check is sent as a phone number, with no further
        // validation.
        if (BLRegexUtils.isEmail(account)) {
            param.setEmail(account);
            param.setType("email");
        } else {
            param.setPhone(account);
            param.setType("phone");
        }
        param.setCode(code);
        param.setCompanyid(BLLet.getCompanyid());
        // "destroycode" marks the code as one issued for account deletion, and deleteAllFamilyData
        // sends the same value.
        param.setCodetype("destroycode");

        String paramString = JSON.toJSONString(param);

        Map<String, String> retTokenMap = new HashMap<>();
        retTokenMap.put("timestamp", timestamp);
        // The server can check this token against the body it decrypts, using the md5 of the plain
        // JSON plus the body secret.
        retTokenMap.put("token", BLCommonTools.md5(paramString + ACCOUNT_BODY_ENCRYPT));

        byte[] bytes = BLCommonTools.aesNoPadding(BLCommonTools.parseStringToByte(key), paramString);

        return AppCloudService.getInstance().request(url, retTokenMap, bytes, BLBaseResult.class).blockingSingle();
    }

    public Observable<BaseResult> deleteAllFamilyData(String account, String vCode) {
        // A per-call identifier built from the clock, such as "android-1700000000123". Two calls
        // in the same millisecond would share it.
        String requestId = "android-" + System.currentTimeMillis();

        try {
            JSONObject jsonObject = new JSONObject();

            // The account is classified the same way as in checkVerifyCode, so the phone or email
            // field matches the type field below.
            if (!BLRegexUtils.isEmail(account)) {
                jsonObject.put("phone", account);
            } else {
                jsonObject.put("email", account);
            }
            jsonObject.put("type", BLRegexUtils.isEmail(account) ? "email" : "phone");
            jsonObject.put("code", vCode);
            jsonObject.put("companyid", BLLet.getCompanyid());
            jsonObject.put("codetype", "destroycode");

            // Unlike the verification request, this payload is only Base64-encoded JSON, with no
            // AES step or md5 token.
            String param = BLEncryptUtils.base64Encode(jsonObject.toString());
            return AppCommonService.Creater.newService(false).deleteAllFamilyData(param, requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSONObject throws.
        return null;
    }

    public interface ICheckVCodeListener {

        void showErrorTip(String tips);

        void checkVCodeSuccess();
    }


    public interface IDelAccountListener {

        /**
         * Step values passed here run from 0 to 3 in order, as described on deleteAccountTask.
         */
        void onDestroyStep(int step);

        /**
         * Receives 1 when family-data deletion fails and 2 when account destruction fails.
         */
        void onDestroyFail(int step);

        void onDestroySuccess();

        /**
         * Supplies the database that the family manager clears of family relations between the two
         * server phases.
         */
        DatabaseHelper getDBHelper();
    }
}
