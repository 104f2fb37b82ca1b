/*
 * Lets the user choose a password for a Bluetooth door lock, then provisions the lock through a
 * fixed chain of lock commands and saves the resulting keys to the family server. The password
 * fields keep lock_pwd current, and the action button checks it and starts updateKey. Each success
 * callback starts the next stage: createSuperKey, deleKey, checkTime and then syncPrivateData, and
 * every lock stage first opens a new session and decrypts that session's temporary key. The step
 * field records the running stage so the shared retry dialog can resume where a failure happened.
 * syncPrivateData puts both keys into the module's extend JSON, and EditModuleTask posts it
 * encrypted, stores it locally and on success opens the lock control screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BxKey;
import cn.com.broadlink.econtrol.plus.data.BxLockInfo;
import cn.com.broadlink.econtrol.plus.data.ExtendData;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.LockDialog;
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

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the whole provisioning flow: the password fields drive lock_pwd, the button drives the
 * lock command chain, and the step, dialogs and generated keys are shared by every stage and by
 * the retry listener.
 */
public class InitBluetoothLockActivity extends TitleActivity {
    private EditText               et_password;
    private EditText               et_password_confirm;
    private ImageView              iv_password;
    private ImageView              iv_password_confirm;
    /**
     * Current text of the first password field. It is written by that field's watcher and read
     * both when deriving key 1 in updateKey and again in syncPrivateData, so the two derivations
     * agree only while the field is unchanged.
     */
    private String                 lock_pwd;
    private Button                 bt_action;
    private BluetoothDevice        selectedDevice = null;
    /**
     * Random 16-byte key made in createSuperKey. checkTime uses it to build its command and
     * syncPrivateData stores it as key 2's virtual key.
     */
    private byte[]                 new_virtualkey;
    /**
     * Random 16-byte key made in createSuperKey. checkTime uses it to decrypt the session key and
     * syncPrivateData stores it as key 2's original key.
     */
    private byte[]                 new_originalkey;
    /**
     * Dialog offering retry or cancel. Every failing stage shows it, and its listener re-runs the
     * stage recorded in step.
     */
    private LockDialog       retryInitLockDialog;
    private BLProgressDialog initLockDialog;
    private BLModuleInfo blModuleInfo  = null;
    /**
     * Stage marker from 1 to 5, set at the top of updateKey, createSuperKey, deleKey, checkTime
     * and syncPrivateData in that order. retryclickListener switches on it to restart the failed
     * stage.
     */
    private int            step        = 1;
    /**
     * Main-thread handler, used only to delay leaving the screen after a successful sync.
     */
    private Handler        handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_bluetooth_lock);
        setLeftButtonOnClickListener(-1, 0, R.drawable.left_arrow_black, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                finish();
            }
        });
        setTitleBackgroundColor(getResources().getColor(R.color.white));
        handler = new Handler();

        // The module and the Bluetooth device come from the launching intent. If no device is
        // passed, the action button passes validation but starts nothing.
        blModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        selectedDevice = getIntent().getParcelableExtra("INTENT_DEVICE");

        et_password = (EditText) findViewById(R.id.et_password);
        et_password_confirm = (EditText) findViewById(R.id.et_password_confirm);
        iv_password_confirm = (ImageView) findViewById(R.id.iv_password_confirm);
        iv_password = (ImageView) findViewById(R.id.iv_password);
        bt_action = (Button) findViewById(R.id.bt_action);

        initView();
    }

    /**
     * Builds the two dialogs, starts with the button disabled and the clear icons hidden, and
     * wires the button, both watchers and both clear icons.
     */
    private void initView() {
        retryInitLockDialog = new LockDialog(this);
        initLockDialog = BLProgressDialog.createDialog(this);

        iv_password.setVisibility(View.INVISIBLE);
        iv_password_confirm.setVisibility(View.INVISIBLE);
        bt_action.setEnabled(false);

        bt_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Aborts with an alert when the phone has no Bluetooth adapter or it is switched
                // off, because every later stage talks to the lock over Bluetooth.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    BLAlert.showAlert(InitBluetoothLockActivity.this, getResources().getString(R.string.str_devdisconnect), getResources().getString(R.string.str_common_know), getResources().getColor(R.color.myblue), new BLStyleDialog.OnBLDialogBtnListener() {
                        @Override
                        public void onClick(Button btn) {
                        }
                    });
                    return;
                }
                // Requires at least 6 characters. The watcher below caps the password at 16, so
                // accepted passwords are 6 to 16 characters long.
                if (lock_pwd.length() < 6) {
                    BLCommonUtils.toastShow(InitBluetoothLockActivity.this, getResources().getString(R.string.str_error_lockpwd));
                    return;
                }
                String pwdieConfirm = et_password_confirm.getText().toString();
                // The confirmation must be non-empty and exactly equal to lock_pwd. Otherwise a
                // toast is shown and nothing is sent.
                if (TextUtils.isEmpty(pwdieConfirm) || !pwdieConfirm.equals(lock_pwd)) {
                    BLCommonUtils.toastShow(InitBluetoothLockActivity.this, getResources().getString(R.string.str_lockpwd_different));
                    return;
                }

                if (selectedDevice != null) {
                    // The lock controller singleton is pointed at the chosen device before the
                    // first command, because every stage sends through that singleton.
                    LockController.getInstance().setLockDevice(selectedDevice);
                    if (!initLockDialog.isShowing()) {
                        initLockDialog.show();
                        initLockDialog.setMessage(getResources().getString(R.string.str_initlock));
                    }
                    updateKey();
                }
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text as it was before the edit, so afterTextChanged can restore it
                // when the edit makes the password too long.
                lock_pwd = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty password disables and dims the button and hides the clear icon. Any
                // text enables it at full opacity.
                String pwd = s.toString();
                if (TextUtils.isEmpty(pwd)) {
                    bt_action.setEnabled(false);
                    bt_action.setAlpha(0.5f);
                    iv_password.setVisibility(View.INVISIBLE);
                } else {
                    bt_action.setEnabled(true);
                    bt_action.setAlpha(1f);
                    iv_password.setVisibility(View.VISIBLE);
                }
                // Enforces the 16-character limit by putting back the pre-edit text. For example,
                // typing a 17th character restores the previous 16, and the resulting setText
                // fires the watcher again with a valid length.
                if (s.length() > 16) {
                    et_password.setText(lock_pwd);
                } else {
                    lock_pwd = s.toString();
                }
            }
        });

        et_password_confirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    iv_password_confirm.setVisibility(View.INVISIBLE);
                } else {
                    iv_password_confirm.setVisibility(View.VISIBLE);
                }
            }
        });

        iv_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_password.setText("");
            }
        });

        iv_password_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_password_confirm.setText("");
            }
        });
    }

    /**
     * Stage 1 sets lock key 1 from the password. It opens a session, decrypts the session key with
     * the default virtual key constant, and sends updateKey with the password-derived bytes as
     * both the new original and virtual key. On success it continues with createSuperKey.
     */
    private void updateKey() {
        step = 1;
        // Derived once up front and captured by the callback, so later edits of the field do not
        // change the key this stage sends.
        final byte[] newkey = analysePassword(lock_pwd);
        LockControlCommand createSessionCommand = LockProtocolParser.createNewSession((byte) 0);
        LockController.getInstance().controlDoorLock(createSessionCommand, new LockControlCallback<CreateSessionResponse>() {
            @Override
            public void onSuccess(LockControlResult<CreateSessionResponse> lockControlResult) {
                Log.d("InitBluetoothLock", "updateKeyCommand createSession onSuccess");
                byte[] tmpkey = lockControlResult.getData().tmpKey;
                // The lock returns its temporary session key encrypted. It is decrypted with AES
                // under the default virtual key constant, and the result is passed into the
                // command so the lock can check that command against this session.
                byte[] decrypt_tmpkey = EncryptUtils.aesDecrypt(tmpkey, BLConstants.default_surper_virtualkey);

                Log.d("InitBluetoothLock", "newkey created");
                // Key number 1 and type 3 here are the same values syncPrivateData records for the
                // password-derived key.
                LockControlCommand cmd = LockProtocolParser.updateKey(BLConstants.default_surper_virtualkey, newkey, newkey, (byte) 1, (byte) 3, decrypt_tmpkey);
                Log.d("InitBluetoothLock", "updateKeyCommand controlID:" + cmd.controlID);
                LockController.getInstance().controlDoorLock(cmd, new LockControlCallback() {
                    @Override
                    public void onSuccess(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "updateKeyCommand onSuccess");
                        createSuperKey();
                    }

                    @Override
                    public void onFail(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "updateKey onFail:" + new Gson().toJson(lockControlResult));
                        // Any failure, whether opening the session or sending the command, ends
                        // the same way: the progress dialog closes and the retry dialog opens with
                        // step still 1.
                        if (initLockDialog.isShowing()) {
                            initLockDialog.dismiss();
                        }
                        if (!retryInitLockDialog.isShowing()) {
                            retryInitLockDialog.show();
                            retryInitLockDialog.setOnclickListener(retryclickListener);
                        }
                    }
                });
            }

            @Override
            public void onFail(LockControlResult lockControlResult) {
                Log.d("InitBluetoothLock", "updateKeyCommand createSession onFail:" + new Gson().toJson(lockControlResult));
                if (initLockDialog.isShowing()) {
                    initLockDialog.dismiss();
                }
                if (!retryInitLockDialog.isShowing()) {
                    retryInitLockDialog.show();
                    retryInitLockDialog.setOnclickListener(retryclickListener);
                }
            }
        });
    }

    /**
     * Stage 2 adds key 2 to the lock. It opens a new session, decrypts its temporary key with the
     * default virtual key constant, makes two fresh random keys and sends createKey. On success it
     * continues with deleKey.
     */
    private void createSuperKey() {
        step = 2;
        LockControlCommand createSessionCommand = LockProtocolParser.createNewSession((byte) 0);
        Log.d("InitBluetoothLock", "createsessionCommand controlID:" + createSessionCommand.controlID);

        LockController.getInstance().controlDoorLock(createSessionCommand, new LockControlCallback<CreateSessionResponse>() {
            @Override
            public void onSuccess(LockControlResult<CreateSessionResponse> lockControlResult) {
                Log.d("InitBluetoothLock", "createSuperKey createsessionCommand onSuccess");
                byte[] tmpkey = lockControlResult.getData().tmpKey;
                byte[] decrypt_tmpkey = EncryptUtils.aesDecrypt(tmpkey, BLConstants.default_surper_virtualkey);

                // The keys are generated inside the session callback, so each retry of stage 2
                // makes a new pair and overwrites the fields used later by checkTime and
                // syncPrivateData.
                new_virtualkey = getRandomString();
                new_originalkey = getRandomString();
                Log.d("InitBluetoothLock", "new_virtualkey created");
                Log.d("InitBluetoothLock", "new_originalkey created");

                // Key number 2 and type 1 match what syncPrivateData records for the generated
                // key.
                LockControlCommand controlCommand = LockProtocolParser.createKey(BLConstants.default_surper_virtualkey, new_virtualkey, new_originalkey, (byte) 2, (byte) 1, decrypt_tmpkey);
                Log.d("InitBluetoothLock", "createKeyCommand controlID:" + controlCommand.controlID);
                LockController.getInstance().controlDoorLock(controlCommand, new LockControlCallback() {
                    @Override
                    public void onSuccess(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "createSuperKey onSuccess");
                        deleKey();
                    }

                    @Override
                    public void onFail(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "createSuperKey onFail:" + new Gson().toJson(lockControlResult));
                        // On failure the retry dialog keeps step at 2, so a retry repeats only key
                        // creation and does not redo stage 1.
                        initLockDialog.dismiss();
                        if (!retryInitLockDialog.isShowing()) {
                            retryInitLockDialog.show();
                            retryInitLockDialog.setOnclickListener(retryclickListener);
                        }
                    }
                });
            }

            @Override
            public void onFail(LockControlResult lockControlResult) {
                Log.d("InitBluetoothLock", "createSuperKey createsessionCommand onFail:" + new Gson().toJson(lockControlResult));
                initLockDialog.dismiss();
                if (!retryInitLockDialog.isShowing()) {
                    retryInitLockDialog.show();
                    retryInitLockDialog.setOnclickListener(retryclickListener);
                }
            }
        });
    }

    /**
     * Stage 3 opens another session under the default virtual key constant and sends deleKey with
     * key number 0. On success it moves on to setting the lock's clock.
     */
    private void deleKey() {
        step = 3;
        LockControlCommand createSessionCommand = LockProtocolParser.createNewSession((byte) 0);
        Log.d("InitBluetoothLock", "createsessionCommand controlID:" + createSessionCommand.controlID);
        LockController.getInstance().controlDoorLock(createSessionCommand, new LockControlCallback<CreateSessionResponse>() {
            @Override
            public void onSuccess(LockControlResult<CreateSessionResponse> lockControlResult) {
                Log.d("InitBluetoothLock", "deleKey createsessionCommand onSuccess");
                byte[] tmpkey = lockControlResult.getData().tmpKey;
                byte[] decrypt_tmpkey = EncryptUtils.aesDecrypt(tmpkey, BLConstants.default_surper_virtualkey);

                // This command is also built with the default virtual key constant and the freshly
                // decrypted session key, as in the two earlier stages.
                LockControlCommand delekeycommand = LockProtocolParser.deleKey(BLConstants.default_surper_virtualkey, (byte) 0, decrypt_tmpkey);
                Log.d("InitBluetoothLock", "deleKeyCommand controlID:" + delekeycommand.controlID);
                LockController.getInstance().controlDoorLock(delekeycommand, new LockControlCallback() {
                    @Override
                    public void onSuccess(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "deleKey onSuccess");
                        checkTime();
                    }

                    @Override
                    public void onFail(LockControlResult lockControlResult) {
                        Log.d("InitBluetoothLock", "deleKey onFail:" + new Gson().toJson(lockControlResult));
                        initLockDialog.dismiss();
                        if (!retryInitLockDialog.isShowing()) {
                            retryInitLockDialog.show();
                            retryInitLockDialog.setOnclickListener(retryclickListener);
                        }
                    }
                });
            }

            @Override
            public void onFail(LockControlResult lockControlResult) {
                Log.d("InitBluetoothLock", "deleKey createsessionCommand onFail:" + new Gson().toJson(lockControlResult));
                initLockDialog.dismiss();
                if (!retryInitLockDialog.isShowing()) {
                    retryInitLockDialog.show();
                    retryInitLockDialog.setOnclickListener(retryclickListener);
                }
            }
        });
    }

    /**
     * Stage 4 runs the clock sync off the main thread, because the server time is fetched over the
     * network before any lock command is built.
     */
    private void checkTime() {
        step = 4;
        //get server time
        new QueryServerTimeTask().execute();
    }

    /**
     * Fetches the server timestamp in the background, then sends the lock its start time in
     * minutes. Any failure in this stage still continues to syncPrivateData.
     */
    class QueryServerTimeTask extends AsyncTask<Void, Void, RequestTimestampResult> {
        @Override
        protected RequestTimestampResult doInBackground(Void... params) {
            RequestTimestampResult result = BLFamilyTimestampPresenter.getTimestamp(InitBluetoothLockActivity.this.getApplicationContext());
            Log.d("InitBluetoothLock", "QueryServerTimeTask result:" + new Gson().toJson(result));
            return result;
        }

        @Override
        protected void onPostExecute(RequestTimestampResult result) {
            super.onPostExecute(result);

            byte[] startTime;
            if (result != null && result.isSuccess()) {
                // Server seconds are converted to whole minutes, written as hex and packed into
                // eight bytes. For example, a timestamp of 3600 gives 60 minutes, hex "3c".
                int timeSecond = Integer.valueOf(result.getTimestamp()).intValue() / 60;
                startTime = HexUtil.hexStringToEightBytes(Integer.toHexString(timeSecond));
            } else {
                // 若未能取得时钟, 则使用本地时钟
                int timeSecond = (int) (System.currentTimeMillis() / 1000 / 60);
                startTime = HexUtil.hexStringToEightBytes(Integer.toHexString(timeSecond));
            }

            // Copied into a final local so the anonymous callback below can capture it.
            final byte[] finalStartTime = startTime;
            // Unlike the earlier stages, this session uses argument 2 and its temporary key is
            // decrypted with the new original key, so stage 2 must have succeeded first.
            LockControlCommand createSessionCommand = LockProtocolParser.createNewSession((byte) 2);
            Log.d("InitBluetoothLock", "createsessionCommand controlID:" + createSessionCommand.controlID);
            LockController.getInstance().controlDoorLock(createSessionCommand, new LockControlCallback<CreateSessionResponse>() {
                @Override
                public void onSuccess(LockControlResult<CreateSessionResponse> lockControlResult) {
                    Log.d("InitBluetoothLock", "checktime createsessionCommand onSuccess");
                    byte[] tmpkey = lockControlResult.getData().tmpKey;
                    byte[] decrypt_tmpkey = EncryptUtils.aesDecrypt(tmpkey, new_originalkey);

                    // The command is built with the new virtual key rather than the default
                    // constant.
                    LockControlCommand controlCommand = LockProtocolParser.checkTime(new_virtualkey, finalStartTime, decrypt_tmpkey);
                    LockController.getInstance().controlDoorLock(controlCommand, new LockControlCallback() {
                        @Override
                        public void onSuccess(LockControlResult lockControlResult) {
                            Log.d("InitBluetoothLock", "checktime  onSuccess");
                            syncPrivateData();
                        }

                        @Override
                        public void onFail(LockControlResult lockControlResult) {
                            // A rejected clock update is logged and does not stop provisioning.
                            Log.e("InitBluetoothLock", "checktime onFail:" + new Gson().toJson(lockControlResult));
                            //继续往上层服务器同步数据
                            syncPrivateData();
                        }
                    });
                }

                @Override
                public void onFail(LockControlResult lockControlResult) {
                    // A failed session open is treated the same way, so stage 4 never shows the
                    // retry dialog.
                    Log.d("InitBluetoothLock", "checktime createsessionCommand onFail:" + new Gson().toJson(lockControlResult));
                    //继续往上层服务器同步数据
                    syncPrivateData();
                }
            });
        }
    }

    /**
     * Stage 5 builds the extend JSON holding both keys as hex strings and starts EditModuleTask to
     * save it to the server.
     */
    private void syncPrivateData() {
        step = 5;
        ExtendData extendData = new ExtendData();
        BxLockInfo bxLockInfo = new BxLockInfo();
        List<BxKey> keys = new ArrayList<>();

        //由密码生成的1号密钥
        byte[] surperkey = analysePassword(lock_pwd);
        BxKey superKey = new BxKey();
        superKey.setKeynumb(1);
        superKey.setKeytype(3);
        superKey.setOriginalkey(BLCommonUtils.bytesToHexString(surperkey));
        // Original and virtual key are the same bytes, matching updateKey, which was sent newkey
        // in both places.
        superKey.setVirtualkey(BLCommonUtils.bytesToHexString(surperkey));

        keys.add(superKey);

        //门锁上新建的2号密钥
        BxKey normalKey = new BxKey();
        normalKey.setKeynumb(2);
        normalKey.setKeytype(1);
        normalKey.setOriginalkey(BLCommonUtils.bytesToHexString(new_originalkey));
        normalKey.setVirtualkey(BLCommonUtils.bytesToHexString(new_virtualkey));

        keys.add(normalKey);

        bxLockInfo.setKeys(keys);
        extendData.setTips(bxLockInfo);
        Log.d("InitBluetoothLock", "syncPrivateData");
        // The JSON is passed as the task's only parameter, and doInBackground stores it as the
        // module's extend value.
        new EditModuleTask(this, blModuleInfo).execute(new Gson().toJson(extendData));
    }

    /**
     * Saves the keys to the family server in the background, then updates the local database and
     * either reports success and moves on, or shows the retry dialog.
     */
    private class EditModuleTask extends AsyncTask<String, Void, FamilyEditResult> {
        /**
         * A weak reference, so a pending task does not keep a finished activity in memory.
         * doInBackground checks it before doing any work.
         */
        private final WeakReference<InitBluetoothLockActivity> mReference;
        private BLFamilyInfo mBlFamilyInfo;
        private BLModuleInfo blmoduleInfo;
        private ModuleInfo   moduleInfo;

        private EditModuleTask(InitBluetoothLockActivity activity, BLModuleInfo moduleInfo) {
            mReference = new WeakReference<InitBluetoothLockActivity>(activity);
            // The current family is read from a static field of HomePageActivity when the task is
            // built. Its version goes into the request and is replaced on success.
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            this.blmoduleInfo = moduleInfo;

            // Copies every field of the local module into the request model, so the server edit
            // keeps the module's existing values apart from extend.
            this.moduleInfo = new ModuleInfo();
            this.moduleInfo.setModuleid(blmoduleInfo.getModuleId());
            this.moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            this.moduleInfo.setModuletype(blmoduleInfo.getType());
            this.moduleInfo.setFollowdev(blmoduleInfo.getFollowDev());
            this.moduleInfo.setName(blmoduleInfo.getName());
            this.moduleInfo.setIcon(blmoduleInfo.getIconPath());
            this.moduleInfo.setRoomid(blmoduleInfo.getRoomId());
            this.moduleInfo.setExtend(blmoduleInfo.getExtend());
            this.moduleInfo.setExtern(blmoduleInfo.getExtern());
            this.moduleInfo.setFlag(blmoduleInfo.getFlag());
            this.moduleInfo.setOrder(blmoduleInfo.getOrderIndex());
            this.moduleInfo.setScenetype(blmoduleInfo.getSceneType());

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(blmoduleInfo.getDid());
            // The module's device id is added as its single device entry.
            this.moduleInfo.getModuledev().add(moduleContent);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            // If the activity has already been collected, nothing is sent and null is returned.
            if (mReference.get() != null) {
                if (params.length > 0) {
                    moduleInfo.setExtend(params[0]);
                }

                RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(getApplicationContext());
                // A missing timestamp or a non-zero error returns null, which onPostExecute treats
                // as a failure and answers with the retry dialog.
                if (timestampResult == null || timestampResult.getError() != 0) {
                    return null;
                }

                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                createModuleParam.setVersion(mBlFamilyInfo.getVersion());
                createModuleParam.setModuleinfo(moduleInfo);

                Gson gson = new Gson();
                String createModuleParamStr = gson.toJson(createModuleParam);

                // The JSON request body is encrypted with AES under the key returned with the
                // timestamp, using aesNoPadding.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), createModuleParamStr);

                // The header hash is MD5 of the request JSON, a fixed string, the timestamp and
                // the user id joined in that order. It ties the header to this body and this
                // timestamp.
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(createModuleParamStr + "FAMILY_SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                return new FamilyHttpPostAccesser(getApplicationContext()).execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(), userHeadParam, body, FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            Log.d("InitBluetoothLock", "syncPrivateData onPostExecute:" + new Gson().toJson(result));
            // Only on a zero error code are the new extend and the unchanged extern written back
            // to the local module record with createOrUpdate. A database error is printed and does
            // not block the success path below.
            if (result != null && result.getError() == 0) {
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mReference.get().getHelper());

                    blmoduleInfo.setExtend(moduleInfo.getExtend());
                    blmoduleInfo.setExtern(moduleInfo.getExtern());
                    blModuleInfoDao.createOrUpdate(blmoduleInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            InitBluetoothLockActivity activity = mReference.get();
            if (activity != null) {
                // The activity keeps the updated module, so a retry of stage 5 starts from the
                // record that already carries the new extend.
                activity.blModuleInfo = blmoduleInfo;
                // A null result comes from a missing activity, a failed timestamp call or a failed
                // post. A non-zero error is a server rejection. Both leave step at 5 and offer a
                // retry.
                if (result == null) {
                    Log.e("InitBluetoothLock", "syncPrivateData onFail result is null");
                    initLockDialog.dismiss();
                    if (!retryInitLockDialog.isShowing()) {
                        retryInitLockDialog.show();
                        retryInitLockDialog.setOnclickListener(retryclickListener);
                    }
                } else if (result.getError() != 0) {
                    Log.e("InitBluetoothLock", "syncPrivateData onFail:" + new Gson().toJson(result));
                    initLockDialog.dismiss();
                    if (!retryInitLockDialog.isShowing()) {
                        retryInitLockDialog.show();
                        retryInitLockDialog.setOnclickListener(retryclickListener);
                    }
                } else {
                    // The family version from the response is stored, and the family manager is
                    // told about it, so the next edit sends the current version.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    activity.mApplication.mBLFamilyManager.updateFamilyInfo(activity.getHelper(), mBlFamilyInfo);

                    if (initLockDialog.isShowing()) {
                        initLockDialog.setMessage(getResources().getString(R.string.str_initlock_success));
                        initLockDialog.setShowImage(R.drawable.hook_icon);
                    }
                    // Waits 2 seconds so the success message and tick icon stay visible, then
                    // opens the lock control screen with the module and closes this one.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initLockDialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(InitBluetoothLockActivity.this, LockControlActivity.class);
                            intent.putExtra("INTENT_MODULE", blmoduleInfo);
                            startActivity(intent);
                            finish();
                        }
                    }, 2 * 1000);
                }
            }
        }
    }

    /**
     * Returns 16 bytes from a new SecureRandom. It is used for both keys created in stage 2.
     */
    private byte[] getRandomString() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return key;
    }

    /**
     * Shared by every failure path. Retry puts the progress dialog back into progress mode, shows
     * it again and restarts the stage in step. Earlier stages are not repeated, so their effects
     * on the lock are kept.
     */
    private LockDialog.OnClcikActionListener retryclickListener = new LockDialog.OnClcikActionListener() {
        @Override
        public void onTryAgainClick() {
            if (retryInitLockDialog.isShowing()) {
                retryInitLockDialog.dismiss();
            }
            if (!initLockDialog.isShowing()) {
                initLockDialog.setMessage(getResources().getString(R.string.str_initlock));
                initLockDialog.setShowProgress();
                initLockDialog.show();
            }
            // Step 4 retries fetch the server time again, and step 5 retries rebuild the JSON from
            // the current password and the stored generated keys.
            switch (step) {
                case 1:
                    updateKey();
                    break;
                case 2:
                    createSuperKey();
                    break;
                case 3:
                    deleKey();
                    break;
                case 4:
                    checkTime();
                    break;
                case 5:
                    syncPrivateData();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCancelClick() {
            // Resetting step to 1 matches the button path, which always begins again with
            // updateKey.
            step = 1;
            if (retryInitLockDialog.isShowing()) {
                retryInitLockDialog.dismiss();
            }
        }
    };

    /**
     * Turns the password into a 16-byte key. Every byte starts as 0xff, and then each character,
     * minus the code of '0', fills the next position. For example, "123456" gives 01 02 03 04 05
     * 06 followed by ten 0xff bytes. The input must be at most 16 characters, which the password
     * watcher enforces.
     */
    private byte[] analysePassword(String pwd) {
        byte[] password = new byte[16];
        for (int i = 0; i < 16; i++) {
            password[i] = (byte) 0xff;
        }
        char[] pwds = pwd.toCharArray();
        int k = 0;
        for (char p : pwds) {
            password[k++] = (byte) (p - 0x30);
        }
        return password;
    }
}
