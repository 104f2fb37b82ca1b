package cn.com.broadlink.econtrol.plus.activity.imagelib.view;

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
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Picks an icon for the family or module described by the {@code imagelib_update_cmd} extra
 * ({@link UpdateTypeBean}). The image is given as a local file path or a server icon path; it is
 * returned as the {@code INTENT_PHONE} extra.
 */
public class ImageLibMainActivity extends TitleActivity {

    private EditText mPathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_image_library);
        setBackWhiteVisible();

        UpdateTypeBean updateType = (UpdateTypeBean) getIntent().getSerializableExtra("imagelib_update_cmd");

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        if (updateType != null) {
            TextView targetView = new TextView(this);
            targetView.setText(getString(updateType.getUpdateCmd() == 0 ? R.string.screens_icon_for_family
                    : R.string.screens_icon_for_module, updateType.getId() != null ? updateType.getId() : ""));
            layout.addView(targetView);
        }

        mPathView = new EditText(this);
        mPathView.setSingleLine(true);
        mPathView.setHint(R.string.screens_image_path);
        layout.addView(mPathView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button useButton = new Button(this);
        useButton.setText(R.string.screens_use_image);
        useButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String path = mPathView.getText().toString().trim();
                if (TextUtils.isEmpty(path)) {
                    BLCommonUtils.toastShow(ImageLibMainActivity.this, R.string.screens_image_path_empty);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_PHONE", path);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        layout.addView(useButton);

        setContentView(layout);
    }
}
