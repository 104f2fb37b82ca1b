/*
 * Shows a six-character temporary lock key computed from the key's original key and a timestamp,
 * and lets the user sync the lock's clock and then recompute the key. On create, generateTmpKey
 * runs on a plain thread, prefers the server timestamp over the device clock, and posts the
 * characters to the views through the main-thread handler. The button calls async, which shows the
 * progress dialog, sets atomicBoolean and runs SyncTime. When SyncTime completes, it opens a
 * session with the lock, decrypts the session key, sends a time check and, on success, recomputes
 * the key with the same timestamp. Each lock callback that runs while the activity is not
 * finishing clears atomicBoolean and dismisses the dialog 1.5 seconds later.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BxKey;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.norvidor.lock.bluetoothlocklibrary.CreateSessionResponse;
import com.norvidor.lock.bluetoothlocklibrary.EncryptUtils;
import com.norvidor.lock.bluetoothlocklibrary.HexUtil;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCallback;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCommand;
import com.norvidor.lock.bluetoothlocklibrary.LockControlResult;
import com.norvidor.lock.bluetoothlocklibrary.LockController;
import com.norvidor.lock.bluetoothlocklibrary.LockProtocolParser;
import com.google.gson.Gson;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 生成临时密码
 */
public class TmpLockKeyActivity extends TitleActivity {
    /**
     * Read from the intent extra "INTENT_DATA". Its original key feeds key generation and
     * session-key decryption, and its virtual key and key number feed lock commands. When it is
     * null, both generateTmpKey and async return at once.
     */
    private BxKey bxKey;
    private Button bt_action;
    /**
     * True while a sync is in flight, so the button and async cannot start a second session. It is
     * set in async and cleared in the lock callbacks.
     */
    private AtomicBoolean atomicBoolean;
    private BLProgressDialog blProgressDialog;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread. This
     * lets the worker thread write the views, and it also delays dismissing the dialog.
     */
    private Handler handler;
    /**
     * tv_key1 to tv_key6 each show one character of the key, in order; the other five fields
     * follow.
     */
    private TextView tv_key1;
    private TextView tv_key2;
    private TextView tv_key3;
    private TextView tv_key4;
    private TextView tv_key5;
    private TextView tv_key6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tmp_lock_key);
        setLeftButtonOnClickListener(-1, 0, R.drawable.left_arrow_black, new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                TmpLockKeyActivity.this.finish();
            }
        });
        setTitleBackgroundColor(getResources().getColor(R.color.white));
        setTitle(getResources().getString(R.string.str_tmplock));

        // Must exist before generateTmpKey starts its worker, which posts its result through this
        // handler.
        handler =new Handler();
        // May be null if the extra is missing; the log records only whether a key arrived.
        bxKey = (BxKey) getIntent().getSerializableExtra("INTENT_DATA");
        Log.d("TmpLockKeyActivity","BxKey loaded:"+(bxKey != null));

        tv_key1 = (TextView) findViewById(R.id.tv_key1);
        tv_key2 = (TextView) findViewById(R.id.tv_key2);
        tv_key3 = (TextView) findViewById(R.id.tv_key3);
        tv_key4 = (TextView) findViewById(R.id.tv_key4);
        tv_key5 = (TextView) findViewById(R.id.tv_key5);
        tv_key6 = (TextView) findViewById(R.id.tv_key6);

        atomicBoolean = new AtomicBoolean(false);
        bt_action = (Button) findViewById(R.id.bt_action);
        bt_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick guard so repeated taps during a sync do nothing; async checks again before
                // starting.
                if(!atomicBoolean.get()) {
                    async();
                }
            }
        });
        blProgressDialog = BLProgressDialog.createDialog(this);
        // Called last, because the worker posts to handler and the posted runnable writes the
        // tv_key fields, so both must already be assigned.
        generateTmpKey();
    }

    /**
     * Computes the key without syncing the lock, so the shown key depends on the lock's own clock
     * agreeing with the timestamp used here.
     */
    private void generateTmpKey() {
        if (null == bxKey) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs on a new thread rather than the UI
                // thread.
                RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(getApplicationContext());
                // Device clock in milliseconds, used when the server call returns null or reports
                // failure.
                long currentTime = System.currentTimeMillis();
                Log.d("TmpLockKeyActivity","currentTime:"+currentTime);
                if (null != requestTimestampResult && requestTimestampResult.isSuccess()){
                    // The server timestamp is in seconds and is scaled to milliseconds to match
                    // the fallback, so "1700" becomes 1,700,000.
                    currentTime = Long.valueOf(requestTimestampResult.getTimestamp()) * 1000;
                }
                // The hex original key is converted to bytes and combined with the millisecond
                // time. An empty result leaves the views untouched.
                final String tmpKey = LockProtocolParser.generateTmpKey(BLCommonUtils.hexStringToByte(bxKey.getOriginalkey()),currentTime);
                Log.d("TmpLockKeyActivity","生成秘钥");
                // Hops back to the UI thread after 100 ms. The finishing check skips writing views
                // once the user has left.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(tmpKey) && !TmpLockKeyActivity.this.isFinishing()) {
                            // Only the first six characters land in the six views. Extra
                            // characters are dropped, and a shorter key leaves the remaining views
                            // with their old text.
                            int length = tmpKey.length();
                            for (int i = 0; i < length; i++) {
                                String ch = String.valueOf(tmpKey.charAt(i));
                                switch (i) {
                                    case 0:
                                        tv_key1.setText(ch);
                                        break;
                                    case 1:
                                        tv_key2.setText(ch);
                                        break;
                                    case 2:
                                        tv_key3.setText(ch);
                                        break;
                                    case 3:
                                        tv_key4.setText(ch);
                                        break;
                                    case 4:
                                        tv_key5.setText(ch);
                                        break;
                                    case 5:
                                        tv_key6.setText(ch);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                },100);
            }
        }).start();


    }

    /**
     * Entry point for the sync button; it returns without a key or while a sync is running.
     */
    private void async() {
        if (null == bxKey || atomicBoolean.get()) {
            return;
        }
        blProgressDialog
                .setMessage(getResources().getString(R.string.str_syncinginfo));
        blProgressDialog.setShowProgress();
        blProgressDialog.show();
        // Set after the dialog is shown, so the guard holds for the whole chain until a lock
        // callback clears it.
        atomicBoolean.set(true);
        SyncTime syncTime = new SyncTime();
        syncTime.execute();
    }
    /**
     * Fetches the server time off the UI thread, then drives the lock protocol from onPostExecute
     * on the UI thread.
     */
    class SyncTime extends AsyncTask<Void, Void, RequestTimestampResult>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected RequestTimestampResult doInBackground(Void... voids) {
            // Same timestamp source as generateTmpKey; the result is logged as JSON and may be
            // null.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(getApplicationContext());
            Log.d("TmpLockKeyActivity","QueryServerTimeTask result:"+new Gson().toJson(requestTimestampResult));
            return requestTimestampResult;
        }

        @Override
        protected void onPostExecute(RequestTimestampResult requestTimestampResult) {
            super.onPostExecute(requestTimestampResult);
            // Stops the lock chain if the activity is closing; atomicBoolean then stays set, but
            // the activity is going away.
            if (TmpLockKeyActivity.this.isFinishing()) {
                return;
            }
            // Default start time from the device clock, as whole minutes since the epoch in hex.
            // For example, 120,000 ms becomes 120 s, then 2 minutes, then "2", before
            // hexStringToEightBytes.
            byte[] startTime = HexUtil.hexStringToEightBytes(Integer.toHexString((int) (System.currentTimeMillis() / 1000 / 60)));
            long currentTime = System.currentTimeMillis();
            Log.d("TmpLockKeyActivity","currentTime:"+currentTime);
            if (null != requestTimestampResult && requestTimestampResult.isSuccess()){
                // Both values are overwritten from the server time when available. The key time is
                // in milliseconds, and the start time is in minutes, so "1200" seconds gives 20
                // minutes, which is "14" in hex.
                currentTime = Long.valueOf(requestTimestampResult.getTimestamp()) * 1000;
                startTime = HexUtil.hexStringToEightBytes(Integer.toHexString(Integer.valueOf(requestTimestampResult.getTimestamp())/60));
            }
            // A session must be opened first because the time-check command needs the session key
            // it returns; the key number is narrowed to a byte.
            LockControlCommand createsessionCommand = LockProtocolParser.createNewSession((byte) bxKey.getKeynumb());
            Log.d("InitBluetoothLock","createsessionCommand controlID:"+createsessionCommand.controlID);
            // Final copies are needed so the anonymous callbacks below can read the chosen times.
            final byte[] finalStartTime = startTime;
            final long finalCurrentTime = currentTime;
            LockController.getInstance().controlDoorLock(createsessionCommand, new LockControlCallback<CreateSessionResponse>() {
                @Override
                public void onSuccess(LockControlResult<CreateSessionResponse> result) {
                    CreateSessionResponse sessionResponseNotify = result.getData();
                    Log.d("InitBluetoothLock","checktime createsessionCommand onSuccess");
                    // The session reply's tmpKey is decrypted with AES using the original key
                    // bytes, giving the key that protects the next command.
                    byte[] newSessionKey = EncryptUtils.aesDecrypt(sessionResponseNotify.tmpKey, BLCommonUtils.hexStringToByte(bxKey.getOriginalkey()));
                    // Sends the chosen start time to the lock, authenticated by the virtual key
                    // and the session key.
                    LockControlCommand initCommand = LockProtocolParser.checkTime(BLCommonUtils.hexStringToByte(bxKey.getVirtualkey()), finalStartTime, newSessionKey);
                    LockController.getInstance().controlDoorLock(initCommand, new LockControlCallback() {
                        @Override
                        public void onSuccess(LockControlResult result) {
                            if (TmpLockKeyActivity.this.isFinishing()) {
                                return;
                            }
                            Log.d("InitBluetoothLock","checktime  onSuccess");
                            Log.d("TmpLockKeyActivity","currentTime:"+finalCurrentTime);
                            // Uses the same time sent to the lock, so the displayed key is
                            // computed from the clock the lock was just set to.
                            String tmpKey = LockProtocolParser.generateTmpKey(BLCommonUtils.hexStringToByte(bxKey.getOriginalkey()),finalCurrentTime);
                            Log.d("TmpLockKeyActivity","生成秘钥");
                            if (!TextUtils.isEmpty(tmpKey)) {
                                int length = tmpKey.length();
                                // Same six-slot fill as in generateTmpKey; a longer key is
                                // truncated and a shorter one leaves old text.
                                for (int i = 0; i < length; i++) {
                                    String ch = String.valueOf(tmpKey.charAt(i));
                                    switch (i) {
                                        case 0:
                                            tv_key1.setText(ch);
                                            break;
                                        case 1:
                                            tv_key2.setText(ch);
                                            break;
                                        case 2:
                                            tv_key3.setText(ch);
                                            break;
                                        case 3:
                                            tv_key4.setText(ch);
                                            break;
                                        case 4:
                                            tv_key5.setText(ch);
                                            break;
                                        case 5:
                                            tv_key6.setText(ch);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Cleared so the button can start another sync.
                            atomicBoolean.set(false);
                            blProgressDialog.setShowImage(R.drawable.hook_icon);
                            blProgressDialog.setMessage(getResources().getString(R.string.str_syncinfo_success));
                            // Leaves the success icon up for 1.5 seconds. The finishing check is
                            // repeated because the activity may close during the delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (TmpLockKeyActivity.this.isFinishing()) {
                                        return;
                                    }
                                    if(blProgressDialog.isShowing()){
                                        blProgressDialog.dismiss();
                                    }
                                }
                            }, 1500);

                        }

                        @Override
                        public void onFail(LockControlResult result) {
                            Log.e("InitBluetoothLock","checktime onFail:"+new Gson().toJson(result));
                            if (TmpLockKeyActivity.this.isFinishing()) {
                                return;
                            }
                            // On time-check failure the displayed key is left as it was; only the
                            // flag and dialog change.
                            atomicBoolean.set(false);
                            blProgressDialog.setShowImage(R.drawable.fork_icon);
                            blProgressDialog.setMessage(getResources().getString(R.string.str_syncinfo_fail));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (TmpLockKeyActivity.this.isFinishing()) {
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
                    Log.d("InitBluetoothLock","checktime createsessionCommand onFail:"+new Gson().toJson(result));
                    if (TmpLockKeyActivity.this.isFinishing()) {
                        return;
                    }
                    // Session creation failed, so no time check was sent; this resets the flag and
                    // shows the failure state the same way.
                    atomicBoolean.set(false);
                    blProgressDialog.setShowImage(R.drawable.fork_icon);
                    blProgressDialog.setMessage(getResources().getString(R.string.str_syncinfo_fail));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (TmpLockKeyActivity.this.isFinishing()) {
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
