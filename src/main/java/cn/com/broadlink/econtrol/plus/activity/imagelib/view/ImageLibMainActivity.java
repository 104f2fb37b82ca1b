/*
 * Shows a single button that opens the system photo picker. The picked content URI is turned into
 * a file path, which is set as this screen's result before it finishes.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Picks an icon for the family, module or scene described by the {@code imagelib_update_cmd} extra
 * (UpdateTypeBean): a picture from the phone's photos (ACTION_PICK, as the account's avatar is
 * picked), whose file path is returned as the {@code INTENT_PHONE} extra.
 */
public class ImageLibMainActivity extends TitleActivity {

    /**
     * Request code that ties onActivityResult back to the picker launched by the button.
     */
    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_image_library);
        setBackWhiteVisible();

        Button pickButton = new Button(this);
        pickButton.setText(R.string.screens_pick_photo);
        pickButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PICK_PHOTO);
            }
        });
        setContentView(pickButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a result without data is ignored, and the
        // screen stays open.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            String path = BLCommonUtils.getPhotoPath(this, data.getData());
            // When the URI cannot be resolved to a path, the user is told and can pick again; no
            // result is set.
            if (TextUtils.isEmpty(path)) {
                BLCommonUtils.toastShow(this, R.string.screens_photo_unreadable);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_PHONE", path);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
