/*
 * Builds the join screen in code from two intent extras, then sends the code to the private data
 * service on an io thread and handles the answer on the main thread. One progress dialog, held in
 * mProgressDialog, spans both the join request and the family list refresh that follows a success.
 * It is dismissed when the join is refused, when the request errors, or when the refresh task
 * finishes. The family shown afterwards is the id from the join answer, else the one from the QR
 * query, else none.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.JoinFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows the family a QR code invites the user to ({@code INTENT_FAMILY}, a
 * {@link QueryQrFamilyResult}) and joins it with the code ({@code INTENT_ID}). After joining, the
 * family list is refreshed and the home page shows the new family.
 */
public class FamilyInfoJoinActivity extends TitleActivity {

    /**
     * Code read from the QR image; a missing or empty value leaves the join button disabled.
     */
    private String mQrData;
    private QueryQrFamilyResult mFamilyResult;
    /**
     * Shared by joinFamily and RefreshFamilyListTask: created before the request and dismissed on
     * a refused join, on an error, or after the refresh.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_join_family);
        setBackWhiteVisible();

        mQrData = getIntent().getStringExtra("INTENT_ID");
        mFamilyResult = (QueryQrFamilyResult) getIntent().getSerializableExtra("INTENT_FAMILY");

        // 16 dp converted to pixels for the current screen density, used as the padding on all
        // four sides.
        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView nameView = new TextView(this);
        nameView.setTextSize(20);
        nameView.setGravity(Gravity.CENTER);
        layout.addView(nameView);

        TextView creatorView = new TextView(this);
        creatorView.setGravity(Gravity.CENTER);
        layout.addView(creatorView);

        // A missing family extra leaves both labels empty; the creator line is filled only when
        // the creator name is non-empty.
        if (mFamilyResult != null) {
            nameView.setText(mFamilyResult.getFamilyname());
            if (!TextUtils.isEmpty(mFamilyResult.getCreateuser())) {
                creatorView.setText(getString(R.string.screens_family_created_by, mFamilyResult.getCreateuser()));
            }
        }

        Button joinButton = new Button(this);
        joinButton.setText(R.string.screens_join_family);
        // Without a code there is nothing to send, so the button cannot start a join.
        joinButton.setEnabled(!TextUtils.isEmpty(mQrData));
        joinButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                joinFamily();
            }
        });
        layout.addView(joinButton);

        setContentView(layout);
    }

    private void joinFamily() {
        // A new dialog is made for each join; it stays up across the network request and the list
        // refresh.
        mProgressDialog = BLProgressDialog.createDialog(this, R.string.screens_joining);
        mProgressDialog.show();
        // subscribeOn moves the request to the io pool; observeOn brings onNext and onError back
        // to the main thread so they can touch the dialog and show toasts.
        new BLPrivateDataManager(this).joinFamilyByCode(mQrData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<JoinFamilyResult>() {
                    @Override
                    public void onNext(JoinFamilyResult result) {
                        if (result != null && result.succeed()) {
                            // Prefers the id the server returns. For example, an empty result id
                            // with a QR family present yields the QR family's id, and null when
                            // both are missing.
                            String familyId = !TextUtils.isEmpty(result.getFamilyId()) ? result.getFamilyId()
                                    : mFamilyResult != null ? mFamilyResult.getFamilyid() : null;
                            // The dialog is left showing here; the refresh task dismisses it when
                            // it finishes.
                            new RefreshFamilyListTask(familyId).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        } else {
                            mProgressDialog.dismiss();
                            // The server's message is shown when present, otherwise the generic
                            // failure text.
                            BLCommonUtils.toastShow(FamilyInfoJoinActivity.this,
                                    result != null && !TextUtils.isEmpty(result.getMsg()) ? result.getMsg()
                                            : getString(R.string.screens_join_failed));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgressDialog.dismiss();
                        BLCommonUtils.toastShow(FamilyInfoJoinActivity.this, R.string.screens_join_failed);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Loads the joined family into the local family list, then opens it on the home page.
     */
    private class RefreshFamilyListTask extends AsyncTask<Void, Void, Void> {
        private final String mFamilyId;

        RefreshFamilyListTask(String familyId) {
            mFamilyId = familyId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a family manager the refresh is skipped, but the home page is still opened.
            if (mApplication.mBLFamilyManager != null) {
                // Called from doInBackground, so the list check runs on the executor's worker
                // thread rather than the main thread.
                mApplication.mBLFamilyManager.checkFamilyListUpdateState(getHelper());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before the isFinishing check so the dialog does not outlive a closing
            // screen.
            mProgressDialog.dismiss();
            if (isFinishing()) {
                return;
            }
            // The home page opens the stored family when it starts, or switches to the extra's
            // family when it is already running.
            if (!TextUtils.isEmpty(mFamilyId)) {
                // Stores the joined family as the one to show for the current user; with no known
                // id the stored choice is left unchanged.
                AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), mFamilyId, null);
            }
            Intent intent = new Intent(FamilyInfoJoinActivity.this, HomePageActivity.class);
            intent.putExtra("INTENT_FAMILY_ID", mFamilyId);
            startActivity(intent);
            // Closes the join screen so back does not return to it.
            finish();
        }
    }
}
