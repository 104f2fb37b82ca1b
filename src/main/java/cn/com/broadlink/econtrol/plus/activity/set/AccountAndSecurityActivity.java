/*
 * Shows the signed-in user's profile and security settings and lets the user change the avatar,
 * nickname, gender, birthday, password and gesture password, log out, or delete the account. On
 * each resume a background lookup fetches the phone and email. Its result is kept in a field that
 * gates the delete, phone, email and password handlers, and the screen is then refreshed from the
 * shared user and setting info. Gender and birthday changes go through one background task, which
 * fills in the value that did not change from the stored user info. The avatar flow runs from the
 * permission check to a choice of camera or gallery, then the crop screen, then resize, save to a
 * cache file and upload, with each step chained through request codes in onActivityResult.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.account.result.BLModifyUserIconResult;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.CropActivity;
import cn.com.broadlink.econtrol.plus.activity.GesturePasswordSetActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.SettingThirdPlatformActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountEmailShowActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountForgotPasswordResetActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountPasswordChangeActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountPhoneShowActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountUserInfoEditNickActivity;
import cn.com.broadlink.econtrol.plus.activity.account.DelAccountTipActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.itfs.BasePushListener;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class AccountAndSecurityActivity extends TitleActivity{

    private static final int              NONE          = 0;
    /**
     * Request code for the camera capture, handled before the null-data check in onActivityResult.
     */
    private static final int              PHOTOHRAPH    = 1;

    /**
     * Request code for the gallery pick; the picked image URI comes back in the result intent's
     * data.
     */
    private static final int              PHOTOZOOM     = 2;

    /**
     * Request code for the crop screen; its result leads to the icon upload.
     */
    private static final int              PHOTO_CODE    = 3;

    private LinearLayout                  mSetUserLayout;

    private LinearLayout                  mAccountLayout;

    private RelativeLayout                mNickLayout;

    private RelativeLayout                mGenderLayout;

    private RelativeLayout                mBirthdayLayout;

    private TextView                      mCurrentServer;

    private ImageView                     mUserIconView;

    private TextView                      mNickNameView;

    private TextView                      mGenderView;

    private TextView                      mBirthdayView;

    private RelativeLayout                mPhoneLayout;

    private TextView                      mPhoneNumView;

    private RelativeLayout                mEmailLayout;

    private TextView                      mEmailView;

    private BLImageLoaderUtils            mBlImageLoaderUtils;

    private RelativeLayout                mPWLayout;

    private TextView                      mPWView;

    private RelativeLayout                mGestureLayout;

    private TextView                      mGestureView;

    private LinearLayout                  mModifyGestureLayout;                                     // 修改手势密码按钮

    private LinearLayout                  mThirdPlatformContent;

    private Button                        mLoginOutButton;

    private Button                        mBtnDelAccount;

    /**
     * Latest result of GetUserNameTask, including failed and null results. It stays null until the
     * first lookup finishes, and the delete, phone and email handlers do nothing while it is null.
     */
    private BLGetUserPhoneAndEmailResult  mGetUserNameResult;

    /**
     * Birthday parts filled by parseBirthdayStr and used as the date picker's starting date; they
     * are 0 until the first parse.
     */
    private int                           mCurMon;

    private int                           mCurDay;

    private int                           mCurYear;

    /**
     * Set before GetUserNameTask starts so that repeated resumes do not start a second lookup; it
     * is cleared in onPostExecute only when the activity is not finishing.
     */
    private boolean                       mGetingUserName;

    /**
     * Gender labels loaded in init. The picked index goes to UpdateSexAndBirthdayTask, where index
     * 0 becomes "male" and any other index "female".
     */
    private String[]                      mGenderArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_and_security_layout);
        setTitle(R.string.str_settings_account_and_security);
        setBackWhiteVisible();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        findView();
        setListener();
        // init writes into views, so it must run after findView.
        init();
    }

    private void findView() {
        mSetUserLayout = (LinearLayout) findViewById(R.id.set_user_layout);
        mAccountLayout = (LinearLayout) findViewById(R.id.account_info_layout);
        mNickLayout = (RelativeLayout) findViewById(R.id.nick_layout);

        mGenderLayout = (RelativeLayout) findViewById(R.id.gender_layout);
        mBirthdayLayout = (RelativeLayout) findViewById(R.id.birthday_layout);

        mCurrentServer = (TextView) findViewById(R.id.tv_current_server);

        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mNickNameView = (TextView) findViewById(R.id.user_nick_view);
        mGenderView = (TextView) findViewById(R.id.user_gender_view);
        mBirthdayView = (TextView) findViewById(R.id.user_birthday_view);

        mPhoneLayout = (RelativeLayout) findViewById(R.id.phone_num_layout);
        mPhoneNumView = (TextView) findViewById(R.id.phone_num_tv);
        mEmailLayout = (RelativeLayout) findViewById(R.id.email_address_layout);
        mEmailView = (TextView) findViewById(R.id.email_address_tv);
        mPWLayout = (RelativeLayout) findViewById(R.id.pw_layout);
        mPWView = (TextView) findViewById(R.id.pw_flag);
        mGestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        mGestureView = (TextView) findViewById(R.id.gesture_flag);
        mModifyGestureLayout = (LinearLayout) findViewById(R.id.modify_gesture_password);

        mThirdPlatformContent = (LinearLayout) findViewById(R.id.third_platform_content);

        mLoginOutButton = (Button) findViewById(R.id.btn_loginout);

        mBtnDelAccount = (Button) findViewById(R.id.btn_destroy_account);
    }

    @SuppressLint("StringFormatMatches")
    private void init() {
        // parseBirthdayStr has not run yet, so this formats the default zeros; initView in
        // onResume overwrites the text.
        mBirthdayView.setText(getString(R.string.str_common_date2, mCurYear, mCurMon, mCurDay));
        mGenderArray = getResources().getStringArray(R.array.gender_array);
        mCurrentServer.setText(AppServiceManager.getInstance().getServerName());
    }

    private void setListener() {

        mBtnDelAccount.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The delete screen is given the whole lookup result, so the button does nothing
                // until a lookup has finished.
                if (mGetUserNameResult == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, DelAccountTipActivity.class);
                intent.putExtra("INTENT_DATA", mGetUserNameResult);
                startActivity(intent);
            }
        });

        mSetUserLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // initPermission returns true only when every permission is already granted.
                // Otherwise it asks for them, and selectIcon is then reached from
                // onRequestPermissionsResult.
                if (initPermission()) {
                    selectIcon();
                }
            }
        });

        mNickLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, AccountUserInfoEditNickActivity.class);
                startActivity(intent);
            }
        });

        mGenderLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_gender), mGenderArray, new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int dialog) {
                        // Sends the picked index as the sex and null as the birthday, so the task
                        // keeps the stored birthday.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, String.valueOf(dialog), null);
                    }
                });
            }
        });

        mBirthdayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLDatePickerAlert.showAlert(AccountAndSecurityActivity.this, getString(R.string.str_account_select_date), true, mCurYear, mCurMon, mCurDay, new BLDatePickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int year, int month, int day) {
                        // Sends null as the sex so the stored gender is kept; the date is padded
                        // to yyyy-MM-dd by getBirthdayStr.
                        new UpdateSexAndBirthdayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, null, getBirthdayStr(year, month, day));
                    }
                });
            }
        });

        mPhoneLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens only after a successful lookup (error 0); a failed lookup leaves the row
                // inert.
                if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                    intent.setClass(AccountAndSecurityActivity.this, AccountPhoneShowActivity.class);
                    startActivity(intent);
                }
            }
        });

        mEmailLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_EMAIL", mGetUserNameResult.getEmail());
                    intent.setClass(AccountAndSecurityActivity.this, AccountEmailShowActivity.class);
                    startActivity(intent);
                }
            }
        });

        mPWLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // A lookup result with an empty or null phone always leads to the change-password
                // screen, whatever the password flag says.
                if (mGetUserNameResult != null && (mGetUserNameResult.getPhone() == null || mGetUserNameResult.getPhone().equals(""))) {
                    Intent intent = new Intent();
                    intent.setClass(AccountAndSecurityActivity.this, AccountPasswordChangeActivity.class);
                    startActivity(intent);
                    return;
                }

                // With no password set, the reset screen needs the phone from the lookup, so a
                // null result stops here; with a password set, the change screen opens even before
                // any lookup.
                if (!AppContents.getUserInfo().isPwdSetted()) {
                    if (mGetUserNameResult == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                    intent.setClass(AccountAndSecurityActivity.this, AccountForgotPasswordResetActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AccountAndSecurityActivity.this, AccountPasswordChangeActivity.class);
                    startActivity(intent);
                }
            }
        });

        mGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
                // The extra flags are added only when a gesture password is stored; with none
                // stored, the screen opens with no extras.
                if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                    intent.putExtra("INTENT_CODE", true);
                     intent.putExtra("INTENT_TYPE", false);
                }
                // Request code 5 is matched in onActivityResult, which clears the stored gesture
                // password on RESULT_OK and refreshes the view.
                startActivityForResult(intent, 5);
            }
        });

        // 修改手势密码
        mModifyGestureLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Sets INTENT_TYPE false without INTENT_CODE and starts the screen with no result,
                // so nothing here reacts when it closes.
                intent.putExtra("INTENT_TYPE", false);
                intent.setClass(AccountAndSecurityActivity.this, GesturePasswordSetActivity.class);
                startActivity(intent);
            }
        });

        mLoginOutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAlert.showDilog(AccountAndSecurityActivity.this, R.string.str_common_hint, R.string.str_common_confirm_to_quit, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Local logout runs from both onSucc and onFail, so a failed push-service
                        // logout does not keep the user signed in.
                        BLPushServiceManager.getInstance(AccountAndSecurityActivity.this).logoutUser(new BasePushListener() {
                            @Override
                            public void onSucc(BLBaseResult info) {
                                doLogout();
                            }

                            @Override
                            public void onFail(String msg) {
                                doLogout();
                            }
                        });
                    }
                });

            }

            private void doLogout() {
                // Finishes every tracked activity except instances of this class. This one
                // finishes itself last, after the account main screen has been started.
                for (Activity activity : mApplication.mActivityList) {
                    if (!(activity instanceof AccountAndSecurityActivity)) {
                        activity.finish();
                    }
                }
                // Device data and user info are cleared before the account screen opens, so that
                // screen starts with no signed-in state.
                mApplication.mBLDeviceManager.clearUserDevDate();
                AppContents.getUserInfo().loginOut();
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, AccountMainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        mThirdPlatformContent.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Records a statistics event for the click before opening the third-party platform
                // settings.
                BLAppStatsticUtils.setEventOnClick("third_platform");
                Intent intent = new Intent();
                intent.setClass(AccountAndSecurityActivity.this, SettingThirdPlatformActivity.class);
                startActivity(intent);
            }
        });

    }

    private boolean initPermission() {
        boolean isPermission = true;
        // Stops at the first permission that is not granted and then requests the whole array,
        // including any already granted.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                isPermission = false;
                break;
            }
        }
        if(!isPermission){
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
        return isPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grant array, as Android delivers when the request is interrupted, counts as
            // denied.
            boolean isPermited = grantResults.length > 0;
            for (int permiss : grantResults) {
                if (permiss != PackageManager.PERMISSION_GRANTED) {
                    isPermited = false;
                    break;
                }
            }
            if (!isPermited) {
                showNoPermissionAlert();
            } else {
                selectIcon();
            }
        }
    }

    private void showNoPermissionAlert() {
        BLAlert.showDilog(this, getString(R.string.str_common_hint), 
               getString(R.string.str_denied_permission_hint, 
                       getString(R.string.str_permission_storage)+"，"
                               +getString(R.string.str_permission_camera)), 
               getString(R.string.go_setting), 
               getString(R.string.str_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                // Opens this app's page in the system settings in a new task.
                Intent mIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null));
                // A new-task flag is set on the intent for the system settings screen.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Zero-pads each part by prefixing zeros and keeping the last characters. For example, 2005,
     * 3, 7 gives "00002005" → "2005", "003" → "03" and "007" → "07", so "2005-03-07". Parts wider
     * than the field are cut to their last digits, so 12345 becomes "2345".
     */
    private String getBirthdayStr(int year, int month, int day) {
        String yearStr = "0000" + String.valueOf(year);
        String monthStr = "00" + String.valueOf(month);
        String dayStr = "00" + String.valueOf(day);
        return yearStr.substring(yearStr.length() - 4, yearStr.length()) + "-" + monthStr.substring(monthStr.length() - 2, monthStr.length()) + "-" + dayStr.substring(dayStr.length() - 2, dayStr.length());
    }

    private void selectIcon() {
        BLListAlert.showAlert(this, null, new String[] {
                getString(R.string.str_common_take_photo), getString(R.string.str_common_choose_from_photos)
        }, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int dialog) {
                // Index 0 opens the camera and 1 the gallery; any other index does nothing.
                switch (dialog) {
                    case 0:
                        initCamera();
                        break;
                    case 1:
                        startToImage();
                        break;
                }
            }
        });
    }

    private void initCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes the full image to temp.png in the cache directory through a
        // FileProvider URI. The authority string must match a provider declared for the app, or
        // getUriForFile throws.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                "cn.net.cloudthink.smarthome.fileprovider",
                new File(BLStorageUtils.CACHE_PATH, "temp.png")));
        startActivityForResult(intent, PHOTOHRAPH);
    }

    private void startToImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from any request ends handling here, including the gesture screen's result.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Handled before the null-data check because a capture with EXTRA_OUTPUT delivers the
        // image through the file, not through the result intent; the crop screen is given the file
        // path instead of a URI.
        if (requestCode == PHOTOHRAPH) {
            startPhotoZoom(null, BLStorageUtils.CACHE_PATH + File.separator + "temp.png");
        }

        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            AppContents.getSettingInfo().setGesturePassword(null);
            initView();
        }
        // The gallery and crop branches below both read from the result intent.
        if (data == null) {
            return;
        }

        if (requestCode == PHOTOZOOM) {
            startPhotoZoom(data.getData(), null);
        }

        if (requestCode == PHOTO_CODE && resultCode == RESULT_OK) {
            // The crop screen returns a file path in the "data" extra. The bitmap is scaled to
            // 160×160, shown as a circle at once, and written over temp.png, which is the file the
            // upload task then reads; so the save must happen before the task starts.
            Bitmap bitmap = BLBitmapUtils.changBitmapSize(BLBitmapUtils.getBitmapFromFile(new File(data.getStringExtra("data"))), 160, 160);

            mUserIconView.setImageDrawable(new BitmapDrawable(BLBitmapUtils.toImageCircle(bitmap)));
            String path = BLStorageUtils.CACHE_PATH + File.separator + "temp.png";
            BLFileUtils.saveBitmapToFile(bitmap, BLStorageUtils.CACHE_PATH, "temp.png");
            new UpdateUserIconTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, path);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callers pass a URI from the gallery or a path from the camera, with the other one null; the
     * crop box is 160×160.
     */
    public void startPhotoZoom(Uri uri, String path) {
        Intent intent = new Intent();
        // 设置裁剪
        intent.putExtra("INTENT_CROP_X", 160);// 图片框大小，保存的文件大小
        intent.putExtra("INTENT_CROP_Y", 160);// 图片框大小，保存的文件大小
        intent.putExtra("INTENT_IMAGE_URI", uri);
        intent.putExtra("INTENT_IMAGE_PATH", path);
        intent.setClass(this, CropActivity.class);
        startActivityForResult(intent, PHOTO_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts a lookup only when none is running; the flag is cleared in
        // GetUserNameTask.onPostExecute.
        if (!mGetingUserName) {
            mGetingUserName = true;
            new GetUserNameTask().execute();
        }
        // Refreshes at once from cached data; GetUserNameTask refreshes again when it finishes.
        initView();
    }

    private void initView() {
        String userIcon = AppContents.getUserInfo().getUserIconPath();
        if (!TextUtils.isEmpty(userIcon)) {
            // A relative path starting with "/" is joined to the server base, so "/icon/a.png"
            // becomes BASE_APP_MANAGE + "/icon/a.png". http URLs and other strings are used as
            // they are.
            if (!userIcon.startsWith("http") && userIcon.startsWith("/")) {
                userIcon = BLApiUrls.BASE_APP_MANAGE + userIcon;
            }
            // The listener replaces the loaded image with a circular copy.
            mBlImageLoaderUtils.displayImage(userIcon, mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }

        try {
            // An empty value shows the "unset" label. The sex "male" shows male, and any other
            // non-empty sex shows female. The birthday shows its first 10 characters, the date
            // part of "yyyy-MM-dd HH:mm:ss". Any exception, such as a null field or a birthday
            // shorter than 10 characters, blanks all three views.
            mNickNameView.setText(AppContents.getUserInfo().getUserNickName().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getUserNickName());
            mGenderView.setText(AppContents.getUserInfo().getSex().equals("") ? getString(R.string.str_settings_safety_unsetting) : (AppContents.getUserInfo().getSex().equals("male") ? getString(R.string.sex_male) : getString(R.string.sex_female)));
            mBirthdayView.setText(AppContents.getUserInfo().getBirthday().equals("") ? getString(R.string.str_settings_safety_unsetting) : AppContents.getUserInfo().getBirthday().substring(0, 10));
        } catch (Exception e) {
            mNickNameView.setText("");
            mGenderView.setText("");
            mBirthdayView.setText("");
        }

        // Refreshes the picker's starting date from the stored birthday after each view update.
        parseBirthdayStr();
        // The phone, email and password rows change only after a successful lookup. An empty phone
        // or email leaves the text that was shown before.
        if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0) {
            if (!TextUtils.isEmpty(mGetUserNameResult.getPhone())) {
                mPhoneNumView.setText(mGetUserNameResult.getPhone());
            }

            if (!TextUtils.isEmpty(mGetUserNameResult.getEmail())) {
                mEmailView.setText(mGetUserNameResult.getEmail());
            }

            if (!AppContents.getUserInfo().isPwdSetted()) {
                mPWView.setText(getString(R.string.str_settings_safety_unsetting));
            } else {
                mPWView.setText(getString(R.string.str_settings_safety_modify));
            }

            // The password row is shown only when the password flag is set and hidden otherwise.
            if (AppContents.getUserInfo().isPwdSetted()) {
                mPWLayout.setVisibility(View.VISIBLE);
            } else {
                mPWLayout.setVisibility(View.GONE);
            }
        }

        // With no gesture password, the row shows "unset" and the modify row is hidden; with one,
        // the row shows the cancel label and the modify row appears.
        if (TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
            mGestureView.setText(getString(R.string.str_settings_safety_unsetting));
            mModifyGestureLayout.setVisibility(View.GONE);
        } else {
            mGestureView.setText(getString(R.string.str_cancle));
            mModifyGestureLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both the camera and storage permissions are needed before the icon source choice is shown.
     */
    private final String[] PERMISSIONS       = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Request code that onRequestPermissionsResult matches before acting on the grants.
     */
    private final int REQUEST_PERMISSIONS = 9001;

    private void parseBirthdayStr() {
        try {
            // An empty birthday uses the fixed start date 1991-11-27. Otherwise the fields are
            // read from fixed positions of "yyyy-MM-dd…", so "2005-03-07 00:00:00" gives 2005, 3
            // and 7. If parsing fails, the fields keep their earlier values.
            if (AppContents.getUserInfo().getBirthday().equals("")) {
                mCurYear = 1991;
                mCurMon = 11;
                mCurDay = 27;
            } else {
                mCurYear = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(0, 4));
                mCurMon = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(5, 7));
                mCurDay = Integer.parseInt(AppContents.getUserInfo().getBirthday().substring(8, 10));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters are the sex index as a string or null, then the birthday as "yyyy-MM-dd" or
     * null. Callers pass exactly one non-null value, and the other is filled from the stored user
     * info so that both go to the server together.
     */
    class UpdateSexAndBirthdayTask extends AsyncTask<String, Void, BLBaseResult> {
        BLProgressDialog progressDialog;

        private String   sex;

        private String   birthday;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            sex = params[0];
            if (sex == null) {
                sex = AppContents.getUserInfo().getSex();
            } else {
                // The string "0" maps to "male" and any other index to "female", matching the
                // order of the gender array.
                sex = sex.equals("0") ? "male" : "female";
            }

            birthday = params[1];
            if (birthday == null) {
                // A picked date gets " 00:00:00" added. When the birthday is unchanged and none is
                // stored, "0000-00-00 00:00:00" is sent instead.
                birthday = AppContents.getUserInfo().getBirthday().equals("") ? "0000-00-00 00:00:00" : AppContents.getUserInfo().getBirthday();
            } else {
                birthday = birthday + " 00:00:00";
            }
            return BLAccount.modifyUserGenderBirthday(sex, birthday);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The stored sex and birthday are updated to the values sent only when the server
            // reports success (error 0); a failure shows the server message, and a null result
            // shows a network error.
            if (result != null && result.getError() == 0) {
                AppContents.getUserInfo().setSex(sex);
                AppContents.getUserInfo().setBirthday(birthday);
                initView();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, result.getMsg());
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }
        }
    }

    class UpdateUserIconTask extends AsyncTask<String, Void, BLModifyUserIconResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountAndSecurityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLModifyUserIconResult doInBackground(String... params) {
            String path = params[0];
            // Uploads the file at the given path, which is temp.png as written in
            // onActivityResult.
            return BLAccount.modifyUserIcon(new File(path));
        }

        @Override
        protected void onPostExecute(BLModifyUserIconResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Keeps the current nickname and stores the icon path returned by the server,
                // which initView then loads.
                AppContents.getUserInfo().updateUserInfo(AppContents.getUserInfo().getUserNickName(), result.getIcon());
                initView();
            } else if (result != null) {
                // A failure shows a message looked up from the error code, and a null result shows
                // a network error.
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountAndSecurityActivity.this, R.string.str_err_network);
            }
        }
    }

    private class GetUserNameTask extends AsyncTask<Void, Void, BLGetUserPhoneAndEmailResult> {

        @Override
        protected BLGetUserPhoneAndEmailResult doInBackground(Void... params) {
            return BLAccount.getUserPhoneAndEmail();
        }

        @Override
        protected void onPostExecute(BLGetUserPhoneAndEmailResult result) {
            super.onPostExecute(result);
            // Results that arrive after the activity has started finishing are dropped, and the
            // busy flag stays set.
            if (!isFinishing()) {
                // session no longer valid: log out and return to the account screen
                if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID || result.getError() == BLHttpErrCode.ERR_SESSION_EXPIRED || result.getError() == BLHttpErrCode.ERR_NOT_SIGNED_IN)) {
                    BLCommonUtils.toastShow(AccountAndSecurityActivity.this, BLHttpErrCode.getErrorMsg(AccountAndSecurityActivity.this, result.getError()));
                    AppContents.getUserInfo().loginOut();
                    // Also clears the home page's static family info so no data from the old
                    // session remains.
                    HomePageActivity.mBlFamilyInfo = null;

                    Intent intent = new Intent(AccountAndSecurityActivity.this, AccountMainActivity.class);
                    // CLEAR_TOP removes the activities above an existing account screen, and
                    // NEW_TASK lets the start happen from this callback.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AccountAndSecurityActivity.this.startActivity(intent);
                }
                // The result is stored even when it failed or is null; initView and the click
                // handlers check for error 0 before using the phone and email.
                mGetingUserName = false;
                mGetUserNameResult = result;
                AppContents.getUserInfo().modifyPwdFlag(result);
                initView();
            }
        }
    }
}
