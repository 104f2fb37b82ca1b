/*
 * Shows the current scene name in a single-line field and, on save, returns the trimmed name to
 * the caller and closes. Leaving by back sets no result, so the caller gets RESULT_CANCELED and no
 * name.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Edits a scene's name ({@code INTENT_NAME} extra); "save" returns the new name as the
 * {@code INTENT_NAME} extra.
 */
public class SceneNameEditActivity extends TitleActivity {

    private EditText mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_scene_name);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        mNameView.setHint(R.string.screens_scene_name);
        // A missing INTENT_NAME extra yields null, which leaves the field empty with the hint
        // shown.
        mNameView.setText(getIntent().getStringExtra("INTENT_NAME"));
        layout.addView(mNameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // Save sits in the title bar; the same INTENT_NAME key carries the name both in and out.
        setRightWhitTextBtnOnClickListener(getString(R.string.screens_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Trimming first makes an all-space name count as empty, so it is refused with a
                // toast and the screen stays open.
                String name = mNameView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    BLCommonUtils.toastShow(SceneNameEditActivity.this, R.string.screens_scene_name_empty);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_NAME", name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
