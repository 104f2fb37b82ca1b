/*
 * Drives a Bluetooth door-lock screen. Once the Bluetooth and location permissions are held, it
 * turns Bluetooth on, resolves the module record for the lock, and points the shared lock
 * controller at the matching Bluetooth device. The module's extend JSON must hold lock tips with
 * keys; otherwise the user is sent to InitBluetoothLockActivity and this screen finishes. Tapping
 * the lock runs two asynchronous steps: it creates a session with the chosen key number, decrypts
 * the returned temporary key with that key's original key, then sends an open command with the
 * virtual key. A broadcast receiver enables or disables the buttons as the adapter turns off or
 * on, and admin status gates the temporary-key and unbind buttons.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.data.BxKey;
import cn.com.broadlink.econtrol.plus.data.BxLockInfo;
import cn.com.broadlink.econtrol.plus.data.ExtendData;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.norvidor.lock.bluetoothlocklibrary.CreateSessionResponse;
import com.norvidor.lock.bluetoothlocklibrary.EncryptUtils;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCallback;
import com.norvidor.lock.bluetoothlocklibrary.LockControlCommand;
import com.norvidor.lock.bluetoothlocklibrary.LockControlResult;
import com.norvidor.lock.bluetoothlocklibrary.LockController;
import com.norvidor.lock.bluetoothlocklibrary.LockProtocolParser;
import com.altanex.bluetooth.BuletoothTool;
import com.google.gson.Gson;

import io.reactivex.annotations.NonNull;

import java.sql.SQLException;
import java.util.List;

public class LockControlActivity extends TitleActivity{

    private ImageView iv_lockround,iv_tmpkey,iv_unbind;
    private TextView tv_desc;
    /**
     * Module record for the lock. It comes from the intent or is looked up through the passed
     * device; if it stays null, the screen gets no lock data.
     */
    private BLModuleInfo blModuleInfo;
    /**
     * Lock data parsed from the module's extend JSON. Every button handler returns early while
     * this is null.
     */
    private BxLockInfo bxLockInfo;
    private BLProgressDialog blProgressDialog;
    /**
     * Created in onCreate and used to delay dialog dismissal. All its pending callbacks are
     * removed in onDestroy.
     */
    private Handler handler;

    /**
     * Used on API 28 and below: coarse location alongside the two Bluetooth permissions.
     */
    private final String[] PERMISSIONS1 = new String[] {
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Used above API 28, where fine location replaces coarse location.
     */
    private final String[] PERMISSIONS2 = new String[] {
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Request code matched in onRequestPermissionsResult to pick out this permission request.
     */
    private final int REQUEST_PERMISSIONS = 9002;

    /**
     * True only when the family admin id is non-empty and equals the signed-in user's id. It gates
     * the temporary-key and unbind buttons here and in the Bluetooth receiver.
     */
    private boolean isAdmin = false;
    /**
     * Request code for the unbind screen. A RESULT_OK reply to it sends the user back to the home
     * page.
     */
    private final int UNBINDLOCK = 1000;

    /**
     * Views and the Bluetooth state receiver are set up before the permission check, so adapter
     * changes are tracked even while permissions are pending. Lock data and click handlers are set
     * up only after the permissions are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_control);
        setLeftButtonOnClickListener(-1, 0, R.drawable.left_arrow_black, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                finish();
            }
        });
        setTitleBackgroundColor(getResources().getColor(R.color.white));
        iv_lockround = (ImageView) findViewById(R.id.iv_lockround);
        tv_desc = (TextView) findViewById(R.id.tv_desc);
        tv_desc.setText(getResources().getString(R.string.str_click_openlock));
        iv_tmpkey = (ImageView) findViewById(R.id.iv_tmpkey);
        iv_unbind = (ImageView) findViewById(R.id.iv_unbind);

        // Paired with unregisterReceiver in onDestroy.
        blueToothValueReceiver = new BluetoothBroadcastReceiver();
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(blueToothValueReceiver, filter);
        handler = new Handler();
        initPermission();
    }

    /**
     * Checks the SDK-specific permission set and stops at the first permission that is not
     * granted. If all are held, it turns Bluetooth on and loads data and views at once; otherwise
     * it asks the system and continues in onRequestPermissionsResult.
     */
    private void initPermission() {
        String[] PERMISSIONS = PERMISSIONS1;
        // Example: on API 28 (P) the coarse-location set is checked, and on API 29 the
        // fine-location set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            PERMISSIONS = PERMISSIONS1;
        } else {
            PERMISSIONS = PERMISSIONS2;
        }
        boolean granted = true;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(LockControlActivity.this, PERMISSIONS[i])
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            BuletoothTool.getInstance().open();
            initData();
            initView();
        } else {
            ActivityCompat.requestPermissions(LockControlActivity.this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Resolves the lock module, its Bluetooth device and then the key data. When no usable lock
     * data exists, it starts the initialisation screen and finishes this activity.
     */
    private void initData() {
        isAdmin = false;
        // Reads the family info held statically by the home page.
        String adminUserId = HomePageActivity.mBlFamilyInfo.getAdminId();
        if (!TextUtils.isEmpty(adminUserId) && adminUserId.equals(AppContents.getUserInfo().getUserId())) {
            isAdmin = true;
        }
        blModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        BLDeviceInfo deviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The database is queried only when the caller passed a device but no module.
        if (null != deviceInfo && null == blModuleInfo) {
            try {
                BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                // A non-empty pdid is used as the lookup id, with the device's own did as the
                // second argument; otherwise did is used with null. Example: pdid "A" and did "B"
                // query ("A", "B"), while an empty pdid with did "B" queries ("B", null).
                blModuleInfo = blModuleInfoDao.queryModuleInfoByDeviceId(!TextUtils.isEmpty(deviceInfo.getPdid()) ? deviceInfo.getPdid() : deviceInfo.getDid(), TextUtils.isEmpty(deviceInfo.getPdid()) ? null : deviceInfo.getDid());
            } catch (SQLException e) {
                // A database error is only logged. blModuleInfo stays null and the method returns
                // just below.
                e.printStackTrace();
            }
        }
        // Without a module nothing else is set up. bxLockInfo stays null, so every button handler
        // returns early.
        if (null == blModuleInfo) {
            return;
        }
        Log.d("LockControlActivity","blModuleInfo:"+blModuleInfo.getDid());
        BluetoothDevice bluetoothDevice = null;
        // The cached device record supplies the MAC, which is upper-cased for the Bluetooth
        // helper. With no record or an empty MAC, the lock device stays null.
        BLDeviceInfo blDeviceInfo = BLDeviceManager.getInstance(getApplicationContext()).queryDeivceFromCache(blModuleInfo.getDid());
        if (blDeviceInfo != null && !TextUtils.isEmpty(blDeviceInfo.getMac())) {
            bluetoothDevice = BuletoothTool.getInstance().getBluetoothDevice(blDeviceInfo.getMac().toUpperCase());
        }
        // Sets the shared controller's target, possibly null, before the lock button can send any
        // command through it.
        LockController.getInstance().setLockDevice(bluetoothDevice);
        String extend = blModuleInfo.getExtend();
        // No extend data: the module and the Bluetooth device are handed to
        // InitBluetoothLockActivity and this activity finishes.
        if (TextUtils.isEmpty(extend)) {
            Intent intent = new Intent();
            intent.setClass(LockControlActivity.this, (Class<?>) InitBluetoothLockActivity.class);
            intent.putExtra("INTENT_MODULE",blModuleInfo);
            intent.putExtra("INTENT_DEVICE",bluetoothDevice);
            startActivity(intent);
            finish();
        } else {
            // Gson parses the extend JSON. Only a non-null tips object is accepted as lock data;
            // anything else takes the same initialisation path as an empty string.
            ExtendData extendData = new Gson().fromJson(extend, ExtendData.class);
            if (extendData != null && null != extendData.getTips()) {
                bxLockInfo = extendData.getTips();
            } else {
                Intent intent = new Intent();
                intent.setClass(LockControlActivity.this, (Class<?>) InitBluetoothLockActivity.class);
                intent.putExtra("INTENT_MODULE",blModuleInfo);
                intent.putExtra("INTENT_DEVICE",bluetoothDevice);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Wires the three buttons. Each picks the same key, the first with key type 1 or else the
     * first in the list, and does nothing while lock data or keys are missing.
     */
    private void initView(){
        blProgressDialog = BLProgressDialog.createDialog(this, getResources().getString(R.string.str_openlock));
        iv_lockround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null == bxLockInfo){
                    return;
                }
                List<BxKey> keys = bxLockInfo.getKeys();
                if(null == keys || keys.size() < 1){
                    return;
                }
                // Example: keys with types [2, 1, 1] choose the second entry, and types [2, 3]
                // fall back to the first.
                BxKey finalKet = null;
                for(BxKey key : keys){
                    if(key.getKeytype() == 1){
                        finalKet = key;
                        break;
                    }
                }
                if(null == finalKet){
                    finalKet = keys.get(0);
                }
                Log.d("LockControlActivity","finalKet:"+finalKet.getKeynumb());
                // The progress dialog stays up across both asynchronous steps and is switched to a
                // result icon at the end.
                blProgressDialog.setShowProgress();
                blProgressDialog.setMessage(getResources().getString(R.string.str_openlock));
                blProgressDialog.show();
                // The key number is narrowed to a byte, so only its low eight bits reach the
                // protocol. For example, 258 becomes 2.
                byte blKeyId = (byte)(finalKet.getKeynumb());
                // Step one opens a session keyed by that key number. The reply carries an
                // encrypted temporary key.
                LockControlCommand createsessionCommand = LockProtocolParser.createNewSession(blKeyId);
                // Effectively final copy so the anonymous callbacks can read the chosen key.
                BxKey finalKet1 = finalKet;
                LockController.getInstance().controlDoorLock(createsessionCommand, new LockControlCallback<CreateSessionResponse>() {
                     @Override
                     public void onSuccess(LockControlResult<CreateSessionResponse> result) {
                         // Both stored keys are hex strings turned into bytes. The original key
                         // decrypts the session's temporary key with AES.
                         final byte[] originalkey = BLCommonUtils.hexStringToByte((finalKet1.getOriginalkey()));
                         final byte[] virtualkey = BLCommonUtils.hexStringToByte((finalKet1.getVirtualkey()));
                         byte[] real_tmpKey = EncryptUtils.aesDecrypt(result.getData().tmpKey, originalkey);
                         // send open lock key to lock device
                         LockControlCommand openLockCommand = LockProtocolParser.openLock(virtualkey,real_tmpKey);
                         // Step two runs only after the session succeeds, because the open command
                         // needs the decrypted temporary key.
                         LockController.getInstance().controlDoorLock(openLockCommand, new LockControlCallback() {
                             @Override
                             public void onSuccess(LockControlResult openResult) {
                                 // Skipped when the activity is finishing, so the dialog is not
                                 // updated on a closing screen.
                                 if (!LockControlActivity.this.isFinishing()) {
                                     blProgressDialog.setMessage(getResources().getString(R.string.str_openlock_success));
                                     blProgressDialog.setShowImage(R.drawable.hook_icon);
                                     // Success shows the check icon for 1500 ms before the dialog
                                     // is dismissed. onDestroy removes this delayed dismissal if
                                     // the screen closes first.
                                     handler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if(blProgressDialog.isShowing()){
                                                 blProgressDialog.dismiss();
                                             }
                                         }
                                     },1500);
                                 }
                             }

                             @Override
                             public void onFail(LockControlResult openResult) {
                                 // A failed open step is logged as JSON and shown with the cross
                                 // icon, then dismissed after 1500 ms, the same as success.
                                 Log.d("LockControlActivity","openLockCommand onFail:"+new Gson().toJson(openResult));
                                 if (!LockControlActivity.this.isFinishing()) {
                                     blProgressDialog.setMessage(getResources().getString(R.string.str_openlock_fail));
                                     blProgressDialog.setShowImage(R.drawable.fork_icon);
                                     handler.postDelayed(new Runnable() {
                                         @Override
                                         public void run() {
                                             if(blProgressDialog.isShowing()){
                                                 blProgressDialog.dismiss();
                                             }
                                         }
                                     },1500);
                                 }
                             }
                         });
                     }

                     @Override
                     public void onFail(LockControlResult result) {
                         // A failed session never sends the open command. The user sees the same
                         // failure message as for a failed open.
                         Log.d("LockControlActivity","createsessionCommand onFail:"+new Gson().toJson(result));
                         if (!LockControlActivity.this.isFinishing()) {
                             blProgressDialog.setMessage(getResources().getString(R.string.str_openlock_fail));
                             blProgressDialog.setShowImage(R.drawable.fork_icon);
                             handler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if(blProgressDialog.isShowing()){
                                         blProgressDialog.dismiss();
                                     }
                                 }
                             },1500);
                         }
                     }
                 }

                );
            }
        });
        // Enabled only for admins (see below). Passes the chosen key to the temporary-key screen.
        iv_tmpkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null == bxLockInfo){
                    return;
                }
                List<BxKey> keys = bxLockInfo.getKeys();
                if(null == keys || keys.size() < 1){
                    return;
                }
                BxKey finalKet = null;
                for(BxKey key : keys){
                    if(key.getKeytype() == 1){
                        finalKet = key;
                        break;
                    }
                }
                if(null == finalKet){
                    finalKet = keys.get(0);
                }
                Intent intent = new Intent();
                intent.setClass(LockControlActivity.this,TmpLockKeyActivity.class);
                intent.putExtra("INTENT_DATA", finalKet);
                startActivity(intent);
            }
        });
        // Started for a result so that a successful unbind can be handled in onActivityResult.
        iv_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null == bxLockInfo){
                    return;
                }
                List<BxKey> keys = bxLockInfo.getKeys();
                if(null == keys || keys.size() < 1){
                    return;
                }
                BxKey finalKet = null;
                for(BxKey key : keys){
                    if(key.getKeytype() == 1){
                        finalKet = key;
                        break;
                    }
                }
                if(null == finalKet){
                    finalKet = keys.get(0);
                }
                Intent intent = new Intent();
                intent.setClass(LockControlActivity.this,UnbindLockActivity.class);
                intent.putExtra("INTENT_DATA", finalKet);
                startActivityForResult(intent,UNBINDLOCK);
            }
        });
        // Sets the initial enabled state from admin status. The Bluetooth receiver later disables
        // these two buttons for everyone when the adapter turns off, and re-enables them only for
        // admins.
        if(isAdmin) {
            iv_tmpkey.setEnabled(true);
            iv_unbind.setEnabled(true);
        }else{
            iv_tmpkey.setEnabled(false);
            iv_unbind.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * After a successful unbind, the home page is brought to the front with its home page id, the
     * activities above it are cleared, and this screen finishes. Other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == UNBINDLOCK && RESULT_OK == resultCode){
            Intent intent = new Intent();
            intent.setClass(this,HomePageActivity.class);
            intent.putExtra("INTENT_PAGE_ID",HomePageActivity.PAGE_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BluetoothBroadcastReceiver blueToothValueReceiver;

    /**
     * Unregisters the receiver, drops pending delayed dismissals, and closes a dialog that is
     * still showing, so neither outlives the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(blueToothValueReceiver);
        handler.removeCallbacksAndMessages(null);
        if (blProgressDialog != null && blProgressDialog.isShowing()) {
            blProgressDialog.dismiss();
        }
    }
    /**
     * Reacts to adapter state changes. Off disables every button and shows the disconnected icon;
     * on restores the lock button and its prompt, and the admin buttons only for admins.
     * Intermediate states such as turning on or turning off fall through the switch untouched.
     */
    class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Defaults to -1 when the extra is missing, which matches neither case.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (blueToothState) {
                    case BluetoothAdapter.STATE_OFF:{
                            Log.d("LockControlActivity","蓝牙已关闭");
                            tv_desc.setText(getResources().getString(R.string.str_bluetooth_disconnect));
                            iv_lockround.setEnabled(false);
                            iv_lockround.setImageResource(R.drawable.disconnect_icon);
                            iv_tmpkey.setEnabled(false);
                            iv_unbind.setEnabled(false);
                    }
                    break;
                    case BluetoothAdapter.STATE_ON:{
                            Log.d("LockControlActivity","蓝牙已打开");
                            tv_desc.setText(getResources().getString(R.string.str_click_openlock));
                            iv_lockround.setEnabled(true);
                            iv_lockround.setImageResource(R.drawable.locklock_icon);
                            if(isAdmin) {
                                iv_tmpkey.setEnabled(true);
                                iv_unbind.setEnabled(true);
                            }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only this activity's request code is handled. An empty result array counts as denial, just
     * like any single refused permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // Granted continues exactly as initPermission does. Denial shows the settings alert
            // and leaves the screen without lock data or click handlers.
            if (granted) {
                BuletoothTool.getInstance().open();
                initData();
                initView();
            } else {
                showNoPermissionAlert();
            }
        }
    }

    /**
     * Explains that location and Bluetooth access are needed. It offers the system application
     * settings page of this app; quitting only closes the alert.
     */
    private void showNoPermissionAlert() {
        // The hint's placeholder is filled with the location and Bluetooth permission names,
        // joined by a full-width comma.
        String message = getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_location) + "，" + getString(R.string.str_bluetooth_permission));
        BLAlert.showDilog(LockControlActivity.this, null, message,
                getString(R.string.go_setting), getString(R.string.str_common_quit), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // NEW_TASK makes the system settings page open in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                    }
                });
    }
}
