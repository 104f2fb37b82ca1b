/*
 * Collects a room name, then creates the room off the main thread and hands its id back to the
 * caller. The save button checks the trimmed name and starts CreateRoomTask. The task shows a
 * progress dialog and looks up the family: the home page's shared instance when its id matches,
 * otherwise the stored record. It then asks BLFamilyManager to create the room, and on success
 * sets RESULT_OK with the id and finishes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Names a new room of the family {@code INTENT_FAMILY_ID} (its callers also pass INTENT_TYPE and
 * INTENT_POSITION): "save" creates the room in the family on the app server and in the database
 * and returns its id as the {@code INTENT_ID} extra. An empty name is refused.
 */
public class RoomNameEditActivity extends TitleActivity {

    private EditText mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_room_name_edit);

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        mNameView.setHint(R.string.str_room_name_hint);
        layout.addView(mNameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setRightWhitTextBtnOnClickListener(getString(R.string.screens_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Trimming first means a name of only spaces counts as empty, so it is refused
                // with a toast and no task starts.
                String name = mNameView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.str_room_name_empty);
                    return;
                }
                // The name travels as the task's single varargs argument and is read back as
                // name[0].
                new CreateRoomTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, name);
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground, so the dialog
     * is up before the request starts and comes down after it ends.
     */
    private class CreateRoomTask extends AsyncTask<String, Void, BLRoomInfo> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(RoomNameEditActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLRoomInfo doInBackground(String... name) {
            // the family the home page shows is the one whose version the next change sends
            String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
            BLFamilyManager manager = BLFamilyManager.getInstance(RoomNameEditActivity.this);
            // When the ids match, the home page's static family object is used, so both screens
            // work on one instance; a null or different id falls back to the database query.
            BLFamilyInfo family = HomePageActivity.mBlFamilyInfo != null && HomePageActivity.mBlFamilyInfo.getFamilyId().equals(familyId)
                    ? HomePageActivity.mBlFamilyInfo : manager.queryFamilyInfo(familyId);
            // A family that is not found and a null from createRoom both end in the same null
            // result, which onPostExecute reports as a failed request.
            return family == null ? null : manager.createRoom(getHelper(), family, name[0]);
        }

        @Override
        protected void onPostExecute(BLRoomInfo room) {
            // The dialog is dismissed before the null check, so it closes on failure as well as on
            // success.
            mProgressDialog.dismiss();
            if (room == null) {
                BLCommonUtils.toastShow(RoomNameEditActivity.this, R.string.network_err_request_failed);
                return;
            }
            Intent intent = new Intent();
            // Only the new room's id is returned, not the BLRoomInfo object itself.
            intent.putExtra("INTENT_ID", room.getRoomId());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
