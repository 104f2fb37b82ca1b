/*
 * Unbinds a lock by sending it a reset command after the user confirms in a LockDialog. unbind
 * opens a session using the key number, decrypts the returned temporary key with the original key,
 * and sends a reset built from the virtual key and that session key. On success it shows a check
 * icon, and after 1.5 seconds it returns RESULT_OK and finishes. On either failure it shows a
 * cross icon and only dismisses the dialog, leaving the user on this screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BxKey;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.LockDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.norvidor.lock.bluetoothlocklibrary.CreateSessionResponse;
import com.norvidor.lock.bluetoothlocklibrary.EncryptUtils;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCallback;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCommand;
import com.norvidor.lock.bluetoothlocklibrary.LockControlResult;
import com.norvidor.lock.bluetoothlocklibrary.LockController;
import com.norvidor.lock.bluetoothlocklibrary.LockProtocolParser;
import com.google.gson.Gson;

public class UnbindLockActivity extends TitleActivity {

    /**
     * Read from the intent extra "INTENT_DATA"; when null, confirming does nothing.
     */
    private BxKey bxKey;
    private Button bt_action;
    private BLProgressDialog blProgressDialog;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_lock);
        setLeftButtonOnClickListener(-1, 0, R.drawable.left_arrow_black, new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                UnbindLockActivity.this.finish();
            }
        });
        setTitleBackgroundColor(getResources().getColor(R.color.white));
        setTitle(getResources().getString(R.string.str_unbindlock));

        bxKey = (BxKey) getIntent().getSerializableExtra("INTENT_DATA");
        handler = new Handler();
        // Created once and reused for every attempt; each attempt resets its message and progress
        // state before showing it.
        blProgressDialog = BLProgressDialog.createDialog(this);
        bt_action = (Button) findViewById(R.id.bt_action);
        bt_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh confirmation dialog on each tap; only its confirm action leads to
                // unbind.
                final LockDialog lockDialog = new LockDialog(UnbindLockActivity.this);
                lockDialog.show();
                lockDialog.setOnclickListener(new LockDialog.OnClcikActionListener() {
                    @Override
                    public void onCancelClick() {
                        lockDialog.dismiss();
                    }

                    @Override
                    public void onTryAgainClick() {
                        lockDialog.dismiss();
                        unbind();
                    }
                });
                // Text and button colours are set after show(), so the dialog's views already
                // exist when they are filled.
                lockDialog.setTv_desc(getResources().getString(R.string.str_unbindlock_desc));
                lockDialog.setBtnCancel(getResources().getString(R.string.str_common_cancel), getResources().getColor(R.color.title_bar_color));
                lockDialog.setBtnConfirm(getResources().getString(R.string.str_unbindlock), getResources().getColor(R.color.button_red));
            }
        });

    }

    /**
     * Unlike the temporary-key screen, there is no in-flight flag, so a second confirmation during
     * an unbind starts another session.
     */
    private void unbind() {
        if (null != bxKey) {
            blProgressDialog.setMessage(getResources().getString(R.string.str_unbindinglock));
            blProgressDialog.setShowProgress();
            blProgressDialog.show();
            // The session is opened first because the reset command needs the session key it
            // returns; the key number is narrowed to a byte.
            LockControlCommand command = LockProtocolParser.createNewSession((byte) bxKey.getKeynumb());
            LockController.getInstance().controlDoorLock(command, new LockControlCallback<CreateSessionResponse>() {
                @Override
                public void onSuccess(LockControlResult<CreateSessionResponse> result) {
                    Log.d("UnbindLockActivity","createNewSession onSuccess:"+new Gson().toJson(result));
                    byte[] tempkey = BLCommonUtils.hexStringToByte(bxKey.getOriginalkey());
                    // The session reply's tmpKey is decrypted with AES using the original key
                    // bytes, and the virtual key bytes are passed along to build the reset.
                    LockControlCommand command_reset = LockProtocolParser.reset(BLCommonUtils.hexStringToByte(bxKey.getVirtualkey()), EncryptUtils.aesDecrypt(result.getData().tmpKey, tempkey));
                    LockController.getInstance().controlDoorLock(command_reset, new LockControlCallback() {
                        @Override
                        public void onSuccess(LockControlResult result) {
                            Log.d("UnbindLockActivity","reset onSuccess:"+new Gson().toJson(result));
                            // Skips UI updates once the activity is finishing, since the lock
                            // reply can arrive after the user has left.
                            if (UnbindLockActivity.this.isFinishing()) {
                                return;
                            }
                            blProgressDialog.setShowImage(R.drawable.hook_icon);
                            blProgressDialog.setMessage(getResources().getString(R.string.str_unbindlock_success));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UnbindLockActivity.this.isFinishing()) {
                                        return;
                                    }
                                    // RESULT_OK is set and the activity finished only if the
                                    // dialog is still showing, so a dialog dismissed during the
                                    // 1.5 second wait leaves the activity open with no result set.
                                    if(blProgressDialog.isShowing()){
                                        blProgressDialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }, 1500);
                        }

                        @Override
                        public void onFail(LockControlResult result) {
                            Log.d("UnbindLockActivity","reset onFail:"+new Gson().toJson(result));
                            if (UnbindLockActivity.this.isFinishing()) {
                                return;
                            }
                            // A reset failure shows the cross icon, and the activity stays open
                            // for another attempt.
                            blProgressDialog.setShowImage(R.drawable.fork_icon);
                            blProgressDialog.setMessage(getResources().getString(R.string.str_unbindlock_fail));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (UnbindLockActivity.this.isFinishing()) {
                                        return;
                                    }
                                    if(blProgressDialog.isShowing()){
                                        blProgressDialog.dismiss();
                                    }
                                }
                            }, 1500);
                        }
                    });
                }

                @Override
                public void onFail(LockControlResult result) {
                    Log.d("TmpLockKeyActivity","createNewSession onFail:"+new Gson().toJson(result));
                    if (UnbindLockActivity.this.isFinishing()) {
                        return;
                    }
                    // A session failure is handled like a reset failure: cross icon, then
                    // dismissal after 1.5 seconds.
                    blProgressDialog.setShowImage(R.drawable.fork_icon);
                    blProgressDialog.setMessage(getResources().getString(R.string.str_unbindlock_fail));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (UnbindLockActivity.this.isFinishing()) {
                                return;
                            }
                            if(blProgressDialog.isShowing()){
                                blProgressDialog.dismiss();
                            }
                        }
                    }, 1500);
                }
            });
        }
    }
}
