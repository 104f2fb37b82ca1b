/*
 * Builds the screen in code: an optional hint, a multi-line code field and an OK button. The
 * caller sets the title and the hint by string resource ids. The button returns the trimmed text
 * with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Reads a QR code. The title is the string resource of the {@code INTENT_NAME} extra and the
 * hint that of {@code INTENT_HINT}. The code is typed in, over several lines as a scan reads it (this build has no camera scanner), and
 * returned as the {@code INTENT_CODE} extra.
 */
public class CaptureCommActivity extends TitleActivity {

    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int titleId = getIntent().getIntExtra("INTENT_NAME", 0);
        // A value of 0 means INTENT_NAME was not given, so the default scan title is used. Any
        // other value is passed to getString, which throws if it is not a string resource id.
        setTitle(titleId != 0 ? getString(titleId) : getString(R.string.screens_scan_code));
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int hintId = getIntent().getIntExtra("INTENT_HINT", 0);
        // Without INTENT_HINT no hint view is added, so the code field sits at the top of the
        // screen.
        if (hintId != 0) {
            TextView hintView = new TextView(this);
            hintView.setText(hintId);
            layout.addView(hintView);
        }

        mCodeView = new EditText(this);
        // The field is multi-line, so a code that spans several lines can be entered as one value.
        mCodeView.setSingleLine(false);
        mCodeView.setHint(R.string.screens_code_content);
        layout.addView(mCodeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setText(R.string.screens_ok);
        okButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Only whitespace at the ends is trimmed. Line breaks inside the code are kept in
                // the returned value.
                String code = mCodeView.getText().toString().trim();
                // An empty code shows a toast and keeps the screen open, so the caller never
                // receives an empty INTENT_CODE with RESULT_OK.
                if (TextUtils.isEmpty(code)) {
                    BLCommonUtils.toastShow(CaptureCommActivity.this, R.string.screens_code_empty);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_CODE", code);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }
}
