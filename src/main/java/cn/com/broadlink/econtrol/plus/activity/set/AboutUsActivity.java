/*
 * Shows the about screen: the app version and name, entries for info, contact, privacy, user
 * agreement and the website, plus an update check. Tapping the update label goes through
 * initPermission. That either runs checkAppCloudVersion right away or asks for write-storage
 * permission and continues from onRequestPermissionsResult. The cloud check compares the remote
 * version with the installed package's name and code, then offers the download or reports the app
 * as current. A refused permission leads to a dialog that opens the system settings or closes the
 * screen.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.about.AboutAppInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.about.AppFAEActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.update.AppUpdateInfo;
import cn.com.broadlink.econtrol.plus.update.AppUpdateManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLSingleItemView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class AboutUsActivity extends TitleActivity {

	private TextView   					mAppVersionView;
	private TextView   					mAppNameView;
	private TextView   			        mAppUpdateVersion;
	private BLSingleItemView            mSivPrivacyTems;
	private BLSingleItemView			mSivUserAgree;
	private BLSingleItemView            mSivAppInfo;
	private BLSingleItemView            mSivConnectUs;
	private BLSingleItemView            mSivBroadlinkWebSite;
	private BLProgressDialog   			mBLProgressDialog;
	private AppUpdateManager            mAppUpdateManager;

	/**
	 * Every permission in this array must be granted before the update check runs.
	 */
	private final String[]               PERMISSIONS            		 = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Request code that onRequestPermissionsResult matches in order to resume the update check.
	 */
	private final int                    REQUEST_PERMISSIONS    		 = 9001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_layout);
		setTitle(R.string.str_settings_about);
		setBackWhiteVisible();

		mAppVersionView = (TextView) findViewById(R.id.app_version_view);
		mAppNameView = (TextView) findViewById(R.id.app_name_view);
		mAppUpdateVersion = (TextView) findViewById(R.id.tv_app_update);
		mAppUpdateManager = AppUpdateManager.getInstance(AboutUsActivity.this);

		mSivPrivacyTems			= (BLSingleItemView) findViewById(R.id.siv_privacy_terms);
		mSivUserAgree			= (BLSingleItemView) findViewById(R.id.siv_user_agree);
		mSivAppInfo             = (BLSingleItemView) findViewById(R.id.siv_app_info);
		mSivConnectUs           = (BLSingleItemView) findViewById(R.id.siv_connect_us);
		mSivBroadlinkWebSite    = (BLSingleItemView) findViewById(R.id.siv_broadlink_web);
		String version = "1.0.26.ed5ee75";
		// Everything from the last dot onward is dropped for display, so "a.b.c.x" shows as
		// "a.b.c".
		version = version.substring(0, version.lastIndexOf("."));
		mAppVersionView.setText(version);
		mAppNameView.setText(getString(R.string.app_name));
		mAppUpdateVersion.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// The update check starts only from this tap, and it passes through the permission
				// check first.
				initPermission();
			}
		});
        setListener();
	}
	
	private void setListener(){
	    mSivAppInfo.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AboutUsActivity.this, AboutAppInfoActivity.class);
                startActivity(intent);
            }
        });
	    
	    mSivConnectUs.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AboutUsActivity.this, AppFAEActivity.class);
                startActivity(intent);
            }
        });

	    mSivPrivacyTems.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
				// The privacy and user agreement pages both open in the web container activity,
				// which receives the page title and URL through INTENT_TITLE and INTENT_URL.
				Intent intent = new Intent();
				String url = BLApiUrls.PRIVACY_NOTICE;
				intent.putExtra("INTENT_TITLE", AboutUsActivity.this.getString(R.string.str_title_privacy_statement));
				intent.putExtra("INTENT_URL", url);
				intent.setClass(AboutUsActivity.this, BaseCordovaActivity.class);
				startActivity(intent);
            }
        });

		mSivUserAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_URL", BLApiUrls.USER_AGREEMENT);
				intent.putExtra("INTENT_TITLE", AboutUsActivity.this.getString(R.string.str_user_agree));
				intent.setClass(AboutUsActivity.this, BaseCordovaActivity.class);
				startActivity(intent);
			}
		});

        mSivBroadlinkWebSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri=Uri.parse("http://www.smarthome-vendor.example");
                // Opens in an external viewer through ACTION_VIEW; NEW_TASK puts it in its own
                // task.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
	}

	private void checkAppCloudVersion() {
		// The progress dialog is created in start and dismissed in result, so result depends on
		// start having run first. A null update info just dismisses the dialog with no message.
		mAppUpdateManager.queryCloudAppVersion(new AppUpdateManager.RequestListener() {
			@Override
			public void start() {
				mBLProgressDialog = BLProgressDialog.createDialog(AboutUsActivity.this);
				mBLProgressDialog.setMessage(R.string.querying);
				mBLProgressDialog.show();
			}

			@Override
			public void result(final AppUpdateInfo appUpdateInfo) {
				mBLProgressDialog.dismiss();
				if (null != appUpdateInfo) {
					String versionName = appUpdateInfo.getVersionName();
					int version = appUpdateInfo.getVersion();
					String localVersionName = getLocalVersionName(AboutUsActivity.this);
					BLLog.d("IHC","Local = " + localVersionName);
					int localCode = getLocalVersionCode(AboutUsActivity.this);
					BLLog.d("IHC","localCode = " + localCode);
					// Both conditions must hold. Cloud "2.0" with code 30 against local "1.9" with
					// code 29 offers the update. A matching name, or a code not above the local
					// one, counts as newest and writes the local name into the update label.
					if (!versionName.equals(localVersionName) && version > localCode) {
						showAppUpdateDialog(appUpdateInfo);
					} else {
						mAppUpdateVersion.setText(localVersionName);
						BLCommonUtils.toastShow(AboutUsActivity.this, R.string.version_newest);

					}
				}
			}
		});
	}


	private void showAppUpdateDialog(final AppUpdateInfo appUpdateInfo) {
		BLAlert.showDilog(AboutUsActivity.this, null, getString(R.string.version_update_title), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener(){
			@Override
			public void onNegativeClick() {
				super.onNegativeClick();
			}

			@Override
			public void onPositiveClick() {
				super.onPositiveClick();
				// The download starts only on confirm, from the URL in the cloud info; declining
				// only closes the dialog.
				mAppUpdateManager.startUpdateAppApk(appUpdateInfo.getUrl());
			}
		});
	}

	/**
	 * Reads the installed versionName; returns an empty string if the package lookup fails.
	 */
	private  String getLocalVersionName(Context ctx) {
		String localVersion = "";
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			localVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}


	/**
	 * Reads versionCode the same way and falls back to 0 on lookup failure, in which case any
	 * positive cloud code counts as newer.
	 */
	private  int getLocalVersionCode(Context ctx) {
		int localVersion = 0;
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			localVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}

	private void initPermission() {
		boolean hasPermission = true;
		// Stops at the first missing permission; if any is missing, all of PERMISSIONS are
		// requested together.
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
				break;
			}
		}

		if (hasPermission) {
			checkAppCloudVersion();
		} else {
			ActivityCompat.requestPermissions(AboutUsActivity.this, PERMISSIONS, REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_PERMISSIONS:
				boolean isGranted = false;
				// An empty grantResults, as when the request is cancelled, counts as denied;
				// otherwise every entry must be granted.
				if(grantResults.length > 0){
					isGranted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							isGranted = false;
							break;
						}
					}
				}
				if(isGranted){
					checkAppCloudVersion();
				}else{
					showNoPermissionAlert();
				}
				break;

			default:
				break;

		}
	}

	private void showNoPermissionAlert(){
		// Offers to open the app's settings page or to quit; quitting finishes this screen.
		BLAlert.showDilog(AboutUsActivity.this, null, getString(R.string.str_denied_permission_hint, getString(R.string.str_permission_storage)),
				getString(R.string.go_setting), getString(R.string.str_common_quit), new BLDialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						// ACTION_APPLICATION_DETAILS_SETTINGS opens this app's detail page in the
						// system settings.
						Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						localIntent.setData(Uri.fromParts("package", getPackageName(), null));
						// NEW_TASK launches the settings page in a task separate from this
						// activity.
						localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(localIntent);
					}

					@Override
					public void onNegativeClick() {
						super.onNegativeClick();
						finish();
					}
				});
	}
}
