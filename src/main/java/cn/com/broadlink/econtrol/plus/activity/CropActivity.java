/*
 * Lets the user crop, and optionally rotate, an image named in the launching intent, then saves
 * the crop as a PNG in the cache directory and returns its path to the caller. onCreate reads the
 * image source and aspect ratio from intent extras and loads a bitmap, trying a file path first
 * and a content Uri second. It then wires three buttons: cancel finishes, rotate turns the image,
 * and confirm saves the crop and sets the result. On success the path comes back under the "data"
 * extra with RESULT_OK; on any save failure a toast is shown and no result is set.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class CropActivity extends BaseActivity {

    private static final int ROTATE_NINETY_DEGREES = 90;

    private Uri          mImageUri;
    private int          mAspectRatioX;
    private int          mAspectRatioY;
    private CropImageView mCropImageView;
    private ImageButton  mCancelButton;
    private ImageButton  mRotateButton;
    private ImageButton  mConfimButton;
    private String       mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);

        mImageUri = getIntent().getParcelableExtra("INTENT_IMAGE_URI");
        mImagePath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        // Both ratio values default to 0 when the extras are missing, and they are passed
        // unchanged to the view with a fixed ratio enabled.
        mAspectRatioX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mAspectRatioY = getIntent().getIntExtra("INTENT_CROP_Y", 0);

        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);

        // A file path wins over a Uri when both are given. The bitmap is requested within two
        // thirds of BLSettings.P_WIDTH and P_HEIGHT, multiplied before dividing, so 1080 by 1920
        // gives a 720 by 1280 bound.
        if (mImagePath != null) {
            Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(mImagePath),
                BLSettings.P_WIDTH * 2 / 3, BLSettings.P_HEIGHT * 2 / 3);
            mCropImageView.setImageBitmap(bitmap);
        } else if (mImageUri != null) {
            // A Uri that yields no path, or an image that fails to load, leaves the view without a
            // bitmap, which the rotate and confirm handlers check for.
            if (!TextUtils.isEmpty(BLCommonUtils.getPhotoPath(CropActivity.this, mImageUri))) {
                String path = BLCommonUtils.getPhotoPath(CropActivity.this, mImageUri);
                Bitmap bitmap = BLImageLoaderUtils.getInstence(CropActivity.this).loadImageSync(
                    path);
                if (bitmap != null) {
                    mCropImageView.setImageBitmap(bitmap);
                }
            }
        }

        findView();
        setListener();
    }

    private void findView() {
        mCancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        mRotateButton = (ImageButton) findViewById(R.id.btn_rotate);
        mConfimButton = (ImageButton) findViewById(R.id.btn_save);
    }

    private void setListener() {
        mCancelButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                CropActivity.this.finish();
            }
        });

        mRotateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Ignored until a source bitmap is present; each tap adds another 90 degrees.
                if (mCropImageView.getSrcBitmap() != null) {
                    mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);
                }
            }
        });

        mConfimButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mCropImageView.getSrcBitmap() == null) {
                    return;
                }
                try {
                    // The millisecond timestamp gives each save its own file name.
                    String storePath = BLStorageUtils.CACHE_PATH + File.separator
                            + System.currentTimeMillis() + ".png";
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 does not lower the output
                    // quality.
                    mCropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 0, os);
                    File file = new File(storePath);
                    // A false return is turned into an exception so it reaches the same failure
                    // toast as any other error.
                    if (!BLFileUtils.saveBytesToFile(os.toByteArray(), file)) {
                        throw new IOException(storePath);
                    }
                    Intent intent = new Intent();
                    intent.putExtra("data", storePath);
                    CropActivity.this.setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    BLCommonUtils.toastShow(CropActivity.this, R.string.str_common_save_fail);
                }
                // Runs after both success and failure, so the caller always regains control; only
                // the success path sets RESULT_OK.
                CropActivity.this.finish();
            }
        });
    }
}
