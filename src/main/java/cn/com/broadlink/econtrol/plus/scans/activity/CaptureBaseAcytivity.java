package cn.com.broadlink.econtrol.plus.scans.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Base of the code capture screens. This build has no camera decoder: the code is typed into the
 * subclass layout's {@code capture_code} field and confirmed with {@code capture_ok}, and the text
 * is handed to {@link #OnDealQR(String)} as a decoded code would be.
 */
public abstract class CaptureBaseAcytivity extends TitleActivity {

    /** A code was read (typed in here). */
    public abstract void OnDealQR(String QR);

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final EditText codeView = (EditText) findViewById(R.id.capture_code);
        View okView = findViewById(R.id.capture_ok);
        if (codeView != null && okView != null) {
            okView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    OnDealQR(codeView.getText().toString().trim());
                }
            });
        }
    }

    /** The line that tells what to capture. */
    public void setHintText(String hint) {
        TextView hintView = (TextView) findViewById(R.id.capture_hint);
        if (hintView != null) {
            hintView.setText(hint);
        }
    }

    /** The code could not be used: says so and lets the user capture again. */
    public void scanQrCodeFailed() {
        BLCommonUtils.toastShow(this, R.string.str_scan_qr_fail);
        EditText codeView = (EditText) findViewById(R.id.capture_code);
        if (codeView != null && !TextUtils.isEmpty(codeView.getText())) {
            codeView.setText("");
        }
    }
}
