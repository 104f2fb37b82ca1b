/*
 * Shows a QR scan screen for adding a Bluetooth lock, with a button that switches to a Bluetooth
 * device scan instead. On create it reads the optional product info from the intent, picks the
 * hint text based on it, wires the button and then asks for Bluetooth and location permissions if
 * any are missing. A refused request shows an alert that can open this app's system settings page.
 * A non-empty scan result goes to BluetoothLockCheckActivity with the product and the scanned
 * text. Both ways forward finish this screen.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.scans.activity.CaptureBaseAcytivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import io.reactivex.annotations.NonNull;

public class CaptureBXLockActivity extends CaptureBaseAcytivity {

    private Button mBtnBluetoothScan;

    /**
     * The two sets differ only in coarse versus fine location; initPermission picks one by SDK
     * level and passes the whole array to the system.
     */
    private final String PERMISSIONS1[] = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final String PERMISSIONS2[] = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Result callbacks with any other request code are ignored by onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 9001;

    /**
     * Null when the screen is started without an "INTENT_OBJECT" extra. It then selects the
     * two-type hint, and it is still forwarded as-is on either path.
     */
    private ProductInfoResult.ProductDninfo mProductInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_b_x_lock);
        setBackWhiteVisible();
        // initData has to run before initView because the hint depends on mProductInfo. initView
        // has to run before initListener because the listener is attached to the button that
        // initView looks up.
        initData();
        initView();
        initListener();
        initPermission();
    }

    private void initData() {
        mProductInfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
    }

    private void initPermission() {
        String[] permissions;
        // Android 9 and below use coarse location, newer versions fine location
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permissions = PERMISSIONS1;
        } else {
            permissions = PERMISSIONS2;
        }
        boolean isAllGrant = true;
        // The loop stops at the first permission not granted, but the request that follows asks
        // for the whole array, not just the missing entries.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isAllGrant = false;
                break;
            }
        }
        if (!isAllGrant) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    private void initView() {
        setTitle(R.string.str_add_scan_title);
        setTitleBackgroundColor(Color.TRANSPARENT);
        if (mProductInfo != null) {
            setHintText(getString(R.string.str_scan_sn_hint));
        } else {
            setHintText(getString(R.string.str_scan_two_type_hint));
        }
        mBtnBluetoothScan = (Button) findViewById(R.id.btn_bluetooth);
    }

    private void initListener() {
        mBtnBluetoothScan.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(CaptureBXLockActivity.this, BluetoothScanActivity.class);
                // The room extra is copied straight from this screen's own intent without being
                // read here.
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_OBJECT", mProductInfo);
                startActivity(intent);
                // Finishing takes the scan screen off the back stack, so backing out of the
                // Bluetooth scan skips it.
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // An empty results array counts as a refusal, so the alert also appears when no results
        // come back.
        boolean isAllGrant = grantResults.length > 0;
        if (isAllGrant) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    isAllGrant = false;
                    break;
                }
            }
        }
        if (!isAllGrant) {
            showNoPermissionAlert();
        }
    }

    @Override
    public void OnDealQR(String QR) {
        // Both null and "" count as a failed scan and go to scanQrCodeFailed; only non-empty text
        // is passed on under "INTENT_DATA".
        if (!TextUtils.isEmpty(QR)) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_OBJECT", mProductInfo);
            intent.setClass(this, BluetoothLockCheckActivity.class);
            intent.putExtra("INTENT_DATA", QR);
            startActivity(intent);
            finish();
        } else {
            scanQrCodeFailed();
        }
    }

    private void showNoPermissionAlert() {
        // The message fills the denied-permission template with the location and Bluetooth
        // permission names joined by a full-width comma. The quit button only runs the listener's
        // default handling.
        BLAlert.showDilog(this, null, getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_location) + "，" + getString(R.string.str_bluetooth_permission)), getString(R.string.go_setting), getString(R.string.str_common_quit), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // NEW_TASK lets the settings page open as its own task.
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
