/*
 * Splash screen that runs app startup and then sends the user to the right first screen. onCreate
 * sets up the layout and calls init, which fills in default server settings, starts the app's SDKs
 * and restores a stored login session. init then schedules a Timer task 1500 ms later, which
 * copies the bundled Cordova scripts on the timer's thread and calls toActivity on the UI thread.
 * toActivity picks gesture unlock, the home page, the account screen, or a background cloud check
 * through CheckCloudDataTask, forwarding any notification URL. onDestroy cancels the timer so a
 * pending startup task is dropped if the screen goes away first.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.AppServiceManager;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends BaseActivity {

    private ImageView mLoadingView;
    /**
     * Runs the delayed startup task on its own background thread. It is cancelled and set to null
     * in onDestroy.
     */
    private Timer     mTimer       = new Timer();
    private String    mNotifyUrl;
    /**
     * Request code used when asking for PERMISSIONS; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private final int REQUEST_PERMISSIONS = 0x2329;

    /**
     * Runtime permissions that are all checked and requested together as one batch.
     */
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it closes at once and skips the whole
        // startup sequence.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        mNotifyUrl = getIntent().getStringExtra("INTENT_URL");
        setContentView(R.layout.loading_layout);
        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
        findView();
        // When the stored version code differs from the value init stores, the shown family of a
        // logged-in user is reset to nulls. Because init then stores that value, the reset happens
        // at most once until the stored code changes again.
        if (AppContents.getSettingInfo().getLastVersionCode() != 86) {

            String userId = AppContents.getUserInfo().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                AppContents.getSettingInfo().setShowFamilyId(userId, null, null);
            }

        }

        init();
    }

    private void initPermission() {
        // Stays true only if every entry in PERMISSIONS is already granted. The loop stops at the
        // first missing one, and the whole set is then requested at once.
        boolean allPermissionGranted = true;
        for (String permission : PERMISSIONS) {
            int hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, permission);
            if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;
                break;
            }
        }

        if (allPermissionGranted) {
            init();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grantResults array, as when the request is interrupted, starts as not
            // granted and leads to the alert rather than to init.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                init();
            } else {
                showNoPermissionAlert();
            }
        }
    }

    private void showNoPermissionAlert() {
        // The hint lists the five permission names joined by full-width commas. The positive
        // button opens this app's system settings page, and both buttons then close the
        // application and this activity.
        BLAlert.showDilog(LoadingActivity.this, null,
                getString(R.string.str_denied_permission_hint,
                        getString(R.string.str_permission_location) + "，" + getString(R.string.str_permission_phone_state) + "，" + getString(R.string.str_permission_camera) + "，" + getString(R.string.str_permission_storage) + "，" + getString(R.string.str_permission_record)),
                getString(R.string.go_setting),
                getString(R.string.str_common_quit)
                , new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // NEW_TASK lets the settings screen survive the app being finished right
                        // after it is started.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        mApplication.finish();
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();

                        mApplication.finish();
                        finish();
                    }
                });
    }

    private void findView() {
        mLoadingView = (ImageView) findViewById(R.id.laoding_iv);

    }

    private void init() {
        // Server settings are filled in before the SDK and location setup calls that follow, and
        // the version code is saved so the reset in onCreate does not repeat.
        initServerHost();
        AppContents.getSettingInfo().setLastVersionCode(86);
        mApplication.appFolderCreate();
        mApplication.initThridSDK();
        mApplication.initEControlSDK();
        mApplication.initLocation();
        // Only when a session is stored does it build a login result from that session and the
        // stored user id and pass it to BLAccount.localLogin. With no session, the SDK is left
        // logged out.
        if (AppContents.getUserInfo().getSession() != null) {
            BLLoginResult result = new BLLoginResult();
            result.setLoginsession(AppContents.getUserInfo().getSession());
            result.setUserid(AppContents.getUserInfo().getUserId());
            BLAccount.localLogin(result);
        }
        // The file copy runs on the Timer thread, keeping disk work off the UI thread. Navigation
        // is posted back with runOnUiThread because startActivity and finish belong on the main
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                copyAssertJSToAPP();
                LoadingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toActivity();
                    }
                });

            }
        }, 1500);
    }

    private void initServerHost() {
        // Runs only when no host has been saved, so a saved server choice is never overwritten
        // here.
        if (TextUtils.isEmpty(AppServiceManager.getInstance().getHost())) {
            List<BLAppServerInfo> serverList = AppServiceManager.getInstance().serverList(this);
            // Index 0 is used for a Chinese locale and index 1 for any other, so the list must
            // hold at least two entries. For example, on an English device the second entry
            // supplies the license, lid, package name, hosts and server name.
            BLAppServerInfo blAppServerInfo = serverList.get(BLCommonUtils.isZh(this) ? 0 : 1);
            AppServiceManager.getInstance().setLicense(blAppServerInfo.getLicense());
            AppServiceManager.getInstance().setLid(blAppServerInfo.getLid());
            AppServiceManager.getInstance().setPkgName(blAppServerInfo.getPackageName());
            AppServiceManager.getInstance().setHost(blAppServerInfo.getHost());
            AppServiceManager.getInstance().setTcpHost(blAppServerInfo.getDeviceTcpServer());
            AppServiceManager.getInstance().setHttpHost(blAppServerInfo.getDeviceHttpServer());
            AppServiceManager.getInstance().setServerName(blAppServerInfo.getName());


        }
    }

    private void initPermissionDialog() {
        // The dialog cannot be cancelled, so it is left only through the close icon, which
        // finishes the application, or through the got-it button, which dismisses it and starts
        // the permission check.
        Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.permission_dialog_layout);
        ImageView close = (ImageView) dialog.findViewById(R.id.iv_close);
        ListView lv = (ListView) dialog.findViewById(R.id.lv_permission);
        Button gotit = (Button) dialog.findViewById(R.id.btn_got_it);
        close.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mApplication.finish();
            }
        });

        List<PermissionInfo> list = new ArrayList<>();
        list.add(new PermissionInfo(getString(R.string.str_permission_location), getString(R.string.str_permission_location_intro)));
        list.add(new PermissionInfo(getString(R.string.str_permission_phone_state), getString(R.string.str_permission_phone_state_intro)));
        list.add(new PermissionInfo(getString(R.string.str_permission_camera), getString(R.string.str_permission_camera_intro)));
        list.add(new PermissionInfo(getString(R.string.str_permission_storage), getString(R.string.str_permission_storage_intro)));
        // The recording permission is listed only for a Chinese locale. The other four always
        // appear, in the order location, phone state, camera, storage.
        if (BLCommonUtils.isZh(this)) {
            list.add(new PermissionInfo(getString(R.string.str_permission_record), getString(R.string.str_permission_record_intro)));
        }
        lv.setAdapter(new PermissionAdapter(list));

        gotit.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                dialog.dismiss();
                initPermission();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows one row per PermissionInfo, with its name and intro text. Position doubles as the item
     * id.
     */
    private class PermissionAdapter extends BaseAdapter {

        private List<PermissionInfo> mData;

        private PermissionAdapter(List<PermissionInfo> mData) {
            this.mData = mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public PermissionInfo getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            View view = convertView;
            // A new row is inflated only when there is no recycled view, and its holder is kept as
            // the view's tag. A recycled row reuses the holder from its tag, so findViewById runs
            // once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.permission_dialog_item_layout, parent, false);
                holder.mName = (TextView) view.findViewById(R.id.tv_name);
                holder.mIntro = (TextView) view.findViewById(R.id.tv_intro);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mName.setText(getItem(position).getName());
            holder.mIntro.setText(getItem(position).getIntro());

            return view;
        }

        private class ViewHolder {
            TextView mName;
            TextView mIntro;
        }
    }

    /**
     * Checks run in this order: a saved user id means logged in, and a saved gesture password then
     * takes priority over family data. Without a login the user goes to AccountMainActivity.
     */
    private void toActivity() {
        Intent mIntent = new Intent();
        if (!TextUtils.isEmpty(mNotifyUrl)) {
            mIntent.putExtra("INTENT_URL", mNotifyUrl);
        }
        if (!TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {//判断是否登录
            //判断时候设置手势密码
            if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                mIntent.putExtra("INTENT_URL", mNotifyUrl);
                mIntent.setClass(LoadingActivity.this, GestureUnlockActivity.class);
            } else {
                // The family manager is set up for this user only on the non-gesture path, before
                // local family data is checked.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                //检测本地家有数据
                if (mApplication.mBLFamilyManager.hasLocalFamilyData()) {
                    mIntent.putExtra("INTENT_ACTION", true);
                    mIntent.setClass(LoadingActivity.this, HomePageActivity.class);
                } else {//如果本地家没有数据请求云端家数据
                    // Returns without finishing. CheckCloudDataTask starts the next screen and
                    // finishes this activity when it completes.
                    new CheckCloudDataTask().execute();
                    return;
                }
            }
        } else {
            mIntent.setClass(LoadingActivity.this, AccountMainActivity.class);
        }

        startActivity(mIntent);
        finish();
    }

    /**
     * Fetches the user's cloud family data into the local database off the UI thread. A progress
     * dialog stays visible from onPreExecute until onPostExecute.
     */
    class CheckCloudDataTask extends AsyncTask<Void, Void, Boolean> {
        BLProgressDialog blProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(LoadingActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return mApplication.mBLFamilyManager.checkoutCloudBaseFamilyDataToDB(getHelper());
        }

        @Override
        protected void onPostExecute(Boolean versionData) {
            super.onPostExecute(versionData);
            blProgressDialog.dismiss();
            Intent intent = new Intent();
            if (mNotifyUrl != null) {
                intent.putExtra("INTENT_URL", mNotifyUrl);
            }

            // A null or false result from the cloud check leads to WelcomeHomePageActivity, and
            // only true leads to HomePageActivity.
            if (versionData != null && versionData) {//本地家有数据
                intent.setClass(LoadingActivity.this, HomePageActivity.class);
            } else {//本地家没有数据
                intent.setClass(LoadingActivity.this, WelcomeHomePageActivity.class);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel drops the scheduled task when it has not run yet, so no file copy or
        // navigation happens after the activity is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Display pair of a permission's name and its explanation, used as the row data for
     * PermissionAdapter.
     */
    private static class PermissionInfo {
        private String name;
        private String intro;

        private PermissionInfo(String name, String intro) {
            this.name = name;
            this.intro = intro;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIntro() {
            return intro;
        }

        public void setIntro(String intro) {
            this.intro = intro;
        }
    }

    public void copyAssertJSToAPP() {
        // Both destination paths are built from the SDK's UI folder returned by
        // BLLet.Controller.queryUIPath().
        String dstCordovaJsPath = BLLet.Controller.queryUIPath() + File.separator + "cordova.js";
        String dstCordovaPluginJsPath = BLLet.Controller.queryUIPath() + File.separator + "cordova_plugins.js";
        // Copies the two scripts from the assets js folder into the UI folder, with cordova.js
        // first and then cordova_plugins.js.
        BLFileUtils.copyAssertToSDCard(this, "js/cordova.js", dstCordovaJsPath);
        BLFileUtils.copyAssertToSDCard(this, "js/cordova_plugins.js", dstCordovaPluginJsPath);
    }

    // Back is ignored while the loading screen is shown
    @Override
    public void onBackPressed() {
    }
}
