/*
 * Runs the app's main screen: a bottom tab bar that shows one of four lazily created fragments in
 * a shared container, plus the choice of the current family. onCreate wires views and listeners,
 * shows the home tab, reports the push token, starts a notification query that drives the badge on
 * the last tab, and asks for private data that may lead to joining a family. The current family
 * lives in the static mBlFamilyInfo; onResume picks one when it is null, and switchFamily pushes
 * it to the SDK, device manager, fragments and services. Background tasks reload family data and
 * may switch family or leave for the welcome screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilyInfoJoinActivity;
import cn.com.broadlink.econtrol.plus.activity.set.ApplyMaintenanceActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.FamilyDeviceListFragment;
import cn.com.broadlink.econtrol.plus.fragment.HomePageFragment;
import cn.com.broadlink.econtrol.plus.fragment.MeHomeFragment;
import cn.com.broadlink.econtrol.plus.fragment.SceneHomeFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.JoinFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.NotifyPushQueryResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryMaintenanceResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryNotifyPushParam;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridVoiceServiceIDC;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataResult;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;
import cn.com.broadlink.econtrol.plus.server.BLSDKUpdateService;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.websocket.BLEndpointStatusManager;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.ircode.BLIRCode;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvidor.lib.imageloader.core.assist.FailReason;
import com.norvidor.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.nineoldandroids.view.ViewHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

import q.rorbin.badgeview.QBadgeView;

/**
 * 首页
 */
public class HomePageActivity extends BaseActivity{
    /**
     * Shared loader from BLImageLoaderUtils.getInstence, set in onCreate before any call to
     * loadFmailyImageView, which draws the family icon through it.
     */
    public BLImageLoaderUtils mBlImageLoaderUtils;
    /**
     * Its view tag holds the URI of the last icon loaded into it, so loadFmailyImageView skips a
     * reload when the family's icon path equals that tag.
     */
    public ImageView          mFamilyImageView;                                   // 家庭ico
    private FrameLayout       mContentLayout;
    private LinearLayout      mMenuLayout;

    /**
     * Compared with the drawer view's tag in onDrawerSlide; only a drawer tagged with this value
     * moves the content beside it.
     */
    private static final String TAG_MENU_LEFT = "LEFT";

    private DrawerLayout  mDrawerLayout;
    private LinearLayout  mHomeBtnLayout;
    private LinearLayout  mSceneBtnLayout;
    private LinearLayout  mDevBtnLayout;
    private LinearLayout  mMeBtnLayout;
    private ImageView     mHomeIconView;
    private ImageView     mSceneIconView;
    private ImageView     mDevIconView;
    private ImageView     mMeIconView;
    private TextView      mHomeTextView;
    private TextView      mSceneTextView;
    private TextView      mDevTextView;
    private TextView      mMeTextView;
    /**
     * Fragment that is on screen now; switchFragment hides it before showing the next one, and the
     * badge methods forward to it when it is a MeHomeFragment.
     */
    private BaseFragment  mCurFragment;
    private HomePageFragment   mHomePageFragment;
    private SceneHomeFragment  mSceneHomeFragment;
    private FamilyDeviceListFragment mDevListFragment;
    private MeHomeFragment     mMeHomeFragment;
    /**
     * Set by the first back press and cleared by mExitTimer one second later; a second back press
     * while it is true exits the app.
     */
    private boolean       mCanExit;
    /**
     * Badge drawn on the last tab's button; created in initView and bound to its target in
     * showBadgeView.
     */
    private QBadgeView    mQBadgeView;
    private Timer           mExitTimer;
    /**
     * Last value passed to changeShowMessageTip, returned by getShowMessageTip.
     */
    private boolean         mShowMsgTip;
    /**
     * One-shot gate for opening mPushUrl: toPushH5 clears it after starting the page, and
     * onNewIntent sets it again only when the new intent carries a URL.
     */
    private boolean         mIsNeedNotify = true;

    /**
     * Maintenance record parsed in queryMaintenanceData; reset to null on every reply and passed
     * to ApplyMaintenanceActivity when the user accepts the dialog.
     */
    private QueryMaintenanceResult mMaintenanceResult = null;          //工单查询

    /**
     * Page ids for switchFragment and mCurPage; any other value, such as an INTENT_PAGE_ID outside
     * 1 to 4, is ignored by switchFragment's default branch.
     */
    public static final int PAGE_HOME       = 1;
    public static final int PAGE_SCENE      = 2;
    public static final int PAGE_DEV_LIST   = 3;
    public static final int PAGE_ME         = 4;
    /**
     * Starts at 0, which matches no page, so the first switchFragment call in sufData is never
     * skipped; switchMenu updates it after each switch.
     */
    public int              mCurPage;

    /**
     * URL from the launching intent's INTENT_URL extra, replaced in onNewIntent and opened in a
     * Cordova page by toPushH5.
     */
    private String                      mPushUrl;


    /**
     * Family chosen by initCurFamily, either the one saved in settings or the first stored family.
     */
    private BLFamilyInfo  mLastFamilyInfo = null;
    /**
     * Family the screen currently shows, shared as a static field; cleared in onCreate and
     * compared by id and version in switchFamily to decide whether a switch is needed.
     */
    public  static BLFamilyInfo mBlFamilyInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_layout);
        // Registration lets onUpdateFamilyInfoEvent receive posted events; onDestroy removes it.
        EventBus.getDefault().register(this);
        // Clearing the static family makes onResume call initCurFamily for this new instance
        // instead of keeping a family left by an earlier one.
        mBlFamilyInfo = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(HomePageActivity.this);
        // findView must run first because initView, setListener and sufData all use the views it
        // looks up.
        findView();
        initView();
        setListener();
        sufData();
        reportPushServiceToken();
        queryUserPrivateData();
    }

    /**
     * Shows the hint only when the setting still allows it and the device language is not Chinese
     * by BLCommonUtils.isZh.
     */
    private void showSkillHintIfNeed() {
        if (AppContents.getSettingInfo().getShowSkillHint() && !BLCommonUtils.isZh(this)) {
            showSkillHintDialog();
        }
    }

    /**
     * Delegates to the push service manager singleton, which sends the device's push token.
     */
    private void reportPushServiceToken() {
        BLPushServiceManager.getInstance(this).reportPushServiceToken();
    }

    /**
     * Looks up every view the activity uses from home_page_layout; all later methods assume these
     * are non-null.
     */
    private void findView() {
        mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        mContentLayout = (FrameLayout) findViewById(R.id.family_content);
        mFamilyImageView = (ImageView) findViewById(R.id.family_icon_view);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mHomeBtnLayout = (LinearLayout) findViewById(R.id.home_layout);
        mSceneBtnLayout = (LinearLayout) findViewById(R.id.scene_layout);
        mDevBtnLayout = (LinearLayout) findViewById(R.id.dev_layout);
        mMeBtnLayout = (LinearLayout) findViewById(R.id.me_layout);

        mHomeIconView = (ImageView)findViewById(R.id.home_icon_view);
        mSceneIconView = (ImageView)findViewById(R.id.scene_icon_view);
        mDevIconView = (ImageView)findViewById(R.id.dev_icon_view);
        mMeIconView = (ImageView)findViewById(R.id.me_icon_view);
        mHomeTextView = (TextView) findViewById(R.id.home_textview);
        mSceneTextView = (TextView) findViewById(R.id.scene_textview);
        mDevTextView = (TextView) findViewById(R.id.dev_textview);
        mMeTextView = (TextView) findViewById(R.id.me_textview);
    }

    private void initView(){
        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
        // The drawer starts locked closed so it cannot be swiped open; onDrawerOpened and
        // onDrawerClosed switch the lock while it is in use.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDrawerLayout.getLayoutParams();
        // From KitKat on, the drawer is pushed down by the status bar height so content does not
        // sit under the transparent status bar; older versions use no margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = BLSettings.STATUS_HEIGHT;
        } else {
            layoutParams.topMargin = 0;
        }
        mDrawerLayout.setLayoutParams(layoutParams);
        // A fully transparent scrim keeps the content from being dimmed while the drawer is open.
        mDrawerLayout.setScrimColor(0x00000000);
        mQBadgeView= new QBadgeView(this);
    }

    /**
     * Puts a dot badge on the last tab: with QBadgeView a negative number draws a dot without a
     * count, and the offset and padding are in dp because the flags are true.
     */
    private void showBadgeView(){
        mQBadgeView.bindTarget(mMeBtnLayout).setBadgeNumber(-1);
        mQBadgeView.setGravityOffset(20,2,true);
        mQBadgeView.setBadgePadding(3, true);
        if(mCurFragment instanceof  MeHomeFragment){
            ((MeHomeFragment)mCurFragment).showBadgeView();
        }
    }

    /**
     * A badge number of 0 hides the badge; the open MeHomeFragment, if any, hides its own badge
     * too.
     */
    private void hideBadgeView(){
        mQBadgeView.setBadgeNumber(0);
        if(mCurFragment instanceof  MeHomeFragment){
            ((MeHomeFragment)mCurFragment).hideBadgeView();
        }
    }

    /**
     * Called with the result of NotifyPushQueryTask; stores the flag and shows or hides both the
     * tab badge and the badge inside the MeHomeFragment.
     */
    public void changeShowMessageTip(boolean showMsgTip) {
        mShowMsgTip = showMsgTip;
        if (mShowMsgTip)
            showBadgeView();
        else
            hideBadgeView();
    }

    public boolean getShowMessageTip() {
        return mShowMsgTip;
    }

    /**
     * Builds a non-cancelable dialog so the user must press one of its two buttons; the never
     * button turns the setting off so showSkillHintIfNeed will not show it again, while the other
     * only closes it.
     */
    private void showSkillHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.skill_hint_dialog);

        TextView tvNever = (TextView) dialog.findViewById(R.id.tv_never);
        TextView tvKnow = (TextView) dialog.findViewById(R.id.tv_know);
        tvNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContents.getSettingInfo().setShowSkillHint(false);
                dialog.dismiss();
            }
        });
        tvKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void setListener(){
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            // Moves the content by the drawer's open fraction: scale is 1 - offset and rightScale
            // is 1 - scale, so the shift equals offset times drawer width, e.g. a 300 px drawer at
            // offset 0.5 shifts child 0 by 150 px.
            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                if (arg0.getTag().equals(TAG_MENU_LEFT)) {
                    View mContent = mDrawerLayout.getChildAt(0);
                    float scale = 1 - arg1;
                    float rightScale = 1 - 1 * scale;
                    float rightScaleToPixels = rightScale * arg0.getMeasuredWidth();
                    ViewHelper.setTranslationX(mContent, rightScaleToPixels);
                    mContent.invalidate();
                }
            }

            @Override
            public void onDrawerStateChanged(int arg0) {

            }

            // Records the slide event and unlocks the drawer so it can be swiped closed again.
            @Override
            public void onDrawerOpened(View paramView) {
                BLAppStatsticUtils.setEventOnSlide("l_menu");
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            // Locks the drawer closed again so it cannot be opened by swiping.
            @Override
            public void onDrawerClosed(View paramView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            }
        });

        // Each tab button maps to one page constant; switchFragment ignores a tap on the tab
        // already shown.
        mHomeBtnLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_HOME);
            }
        });

        mSceneBtnLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_SCENE);
            }
        });

        mDevBtnLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_DEV_LIST);
            }
        });

        mMeBtnLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_ME);

            }
        });
    }

    /**
     * Sets up the first screen from the launching intent: an optional family list check, the home
     * tab, a pending push URL and the notification query.
     */
    private void sufData() {

        // When INTENT_ACTION is true, GetUserFamilyDataTask refreshes the family list and moves to
        // the welcome screen if it ends up empty.
        boolean showAct = getIntent().getBooleanExtra("INTENT_ACTION", false);
        if (showAct) {
            new GetUserFamilyDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // Shows the home tab first; this also creates mHomePageFragment, which switchRoom, onPause
        // and onBackPressed use without a null check.
        switchFragment(PAGE_HOME);
        mPushUrl = getIntent().getStringExtra("INTENT_URL");
        // A push URL with a familyId query parameter stores that family as the shown family for
        // this user, with no room, so initCurFamily in onResume selects it.
        if (!TextUtils.isEmpty(mPushUrl) && mPushUrl.contains("familyId")) {
            Uri uri = Uri.parse(mPushUrl);
            String familyId = uri.getQueryParameter("familyId");
            AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), familyId, null);
        }
        // Asks the server for the latest notification to decide whether the last tab gets a badge.
        new NotifyPushQueryTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Shows the fragment for a page id by hiding the current one and showing the target in one
     * transaction, creating and adding the target only on first use.
     */
    public void switchFragment(int type){
        // Returning on the current page avoids a transaction that would hide and show the same
        // fragment.
        if (type == mCurPage){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        BaseFragment targetFragment = null;
        switch (type) {
            case PAGE_HOME:
                if (mHomePageFragment == null) {
                    mHomePageFragment = new HomePageFragment();
                }
                targetFragment = mHomePageFragment;
                // The room refresh flag is consumed here and in onResume; it is cleared before the
                // refresh so the list is refreshed once per request.
                if (BLSettings.MEED_REFRESH_ROOM) {
                    BLSettings.MEED_REFRESH_ROOM = false;
                    refreshRoomList();
                }
                break;
            case PAGE_SCENE:
                if (mSceneHomeFragment == null) {
                    mSceneHomeFragment = new SceneHomeFragment();
                }
                targetFragment = mSceneHomeFragment;
                break;
            case PAGE_DEV_LIST:
                if (mDevListFragment == null) {
                    mDevListFragment = new FamilyDeviceListFragment();
                }
                targetFragment = mDevListFragment;
                break;
            case PAGE_ME:
                if (mMeHomeFragment == null) {
                    mMeHomeFragment = new MeHomeFragment();
                }
                targetFragment = mMeHomeFragment;
                break;
            // Unknown page ids leave the screen as it is and the started transaction is never
            // committed.
            default:
                return;
        }

        // Adds the fragment only if the fragment manager does not hold it yet; getFragments may
        // return null when none were added.
        if (getSupportFragmentManager().getFragments() == null || !getSupportFragmentManager().getFragments().contains(targetFragment)) {
            transaction.add(R.id.content_layout, targetFragment);
        }

        if (mCurFragment != null) {
            // The previous fragment is hidden, not removed, so its views and state survive until
            // the user returns to it.
            transaction.hide(mCurFragment);
        }

        transaction.show(targetFragment);
        // Allowing state loss lets a switch from onNewIntent or a callback go through after the
        // state was saved instead of throwing.
        transaction.commitAllowingStateLoss();
        mCurFragment = targetFragment;
        // switchMenu also sets mCurPage, which the early return above depends on.
        switchMenu(type);
    }

    /**
     * Highlights the icon and text of the chosen tab and resets the other three, and sets the
     * status bar color for that page: transparent for home, the title bar color for scene and
     * device list, and a light gray for the last tab.
     */
    private void switchMenu(int type){
        if (type == PAGE_HOME){
            setStatusBarColor(Color.TRANSPARENT);
            mHomeIconView.setImageResource(R.drawable.icon_home_press);
            mHomeTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        }else{
            mHomeIconView.setImageResource(R.drawable.icon_home_nor);
            mHomeTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
        }

        if (type == PAGE_SCENE){
            setStatusBarColor(getResources().getColor(R.color.title_bar_color));
            mSceneTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_press);
        }else{
            mSceneTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_nor);
        }

        if (type == PAGE_DEV_LIST){
            setStatusBarColor(getResources().getColor(R.color.title_bar_color));
            mDevTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mDevIconView.setImageResource(R.drawable.icon_device_press);
        }else{
            mDevTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mDevIconView.setImageResource(R.drawable.icon_device_nor);
        }

        if (type == PAGE_ME) {
            setStatusBarColor(getResources().getColor(R.color.line_gray_bg));
            mMeTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mMeIconView.setImageResource(R.drawable.icon_me_press);
        } else {
            mMeTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mMeIconView.setImageResource(R.drawable.icon_me_nor);
        }
        // Stored last so switchFragment's early return sees the page that is now shown.
        mCurPage = type;
    }

    /**
     * Tints the status bar and, from Android M on, picks dark status bar icons for light colors;
     * setSystemUiVisibility replaces all flags, so the other branch resets them to visible.
     */
    public void setStatusBarColor(int color) {
        mSystemBarTintManager.setStatusBarTintColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (BLCommonUtils.isLightColor(color)) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
    /**
     * Chooses the family to show when none is current: the id saved in settings for this user
     * first, else the first family in the local list, else nothing happens.
     */
    private void initCurFamily() {
        String familyId = AppContents.getSettingInfo().getShowFamilyId(AppContents.getUserInfo().getUserId());
        if (!TextUtils.isEmpty(familyId)) {
            mLastFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        }

        if (mLastFamilyInfo == null) {
            List<BLFamilyInfo> familyInfoList = mApplication.mBLFamilyManager.getFamilyList();
            if (!familyInfoList.isEmpty()) {
                mLastFamilyInfo = familyInfoList.get(0);
            }
        }

        if (mLastFamilyInfo != null) {
            // The switch runs 100 ms later on the main thread, and with checkFamilyUpdate true it
            // also checks the cloud for changes; the room saved for that family is restored right
            // after.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchFamily(mLastFamilyInfo, true);
                    String rommId = AppContents.getSettingInfo().getShowRoomId(mLastFamilyInfo.getFamilyId());
                    switchRoom(rommId);
                }
            }, 100);
        }
    }
    /**
     * Switches without the cloud update check, for callers that already hold fresh family data.
     */
    public void switchFamily(BLFamilyInfo familyInfo) {
        switchFamily(familyInfo, false);
    }

    /**
     * Makes a family current across the app and refreshes everything that depends on it; nothing
     * happens when the same family with the same version is already current.
     */
    public void switchFamily(BLFamilyInfo familyInfo, boolean checkFamilyUpdate) {
        // Only a missing current family, a different id or a changed version triggers the switch;
        // e.g. the same id with version 3 current and version 4 given switches again.
        if (mBlFamilyInfo == null || !mBlFamilyInfo.getFamilyId().equals(familyInfo.getFamilyId()) || !mBlFamilyInfo.getVersion().equals(familyInfo.getVersion())) {
            if (mBlFamilyInfo != null) {
                // Reports the change from the old family id to the new one; the very first switch
                // has no old id and is not reported.
                BLAppDataUploadUtils.Family.onSwitch(mBlFamilyInfo.getFamilyId(), familyInfo.getFamilyId());
            }
            mBlFamilyInfo = familyInfo;

            // The same family id is handed to the family, controller and IR code SDK parts, the
            // voice service and the device manager so they all act on one family.
            BLFamily.setCurrentFamilyId(mBlFamilyInfo.getFamilyId());
            BLLet.Controller.setCurrentFamilyId(mBlFamilyInfo.getFamilyId());
            BLIRCode.setFamilyId(mBlFamilyInfo.getFamilyId());
            ThridVoiceServiceIDC.getInstance().switchFamily(mBlFamilyInfo.getFamilyId());
            mApplication.mBLDeviceManager.switchFamily(mBlFamilyInfo.getFamilyId());
            switchFragmentFamily();
            loadFmailyImageView();
            // Starts the SDK update service with its update action after every switch.
            Intent intent = new Intent(HomePageActivity.this, BLSDKUpdateService.class);
            intent.setAction(BLSDKUpdateService.SDKUPATEACTION);
            startService(intent);
            // DowanLoadFamilyDataTask may delete or rewrite this family from cloud data and then
            // call switchFamily again with the result.
            if (checkFamilyUpdate) {
                BLLog.d(getPackageName(),"checkFamilyUpdate:"+familyInfo.getName());
                new DowanLoadFamilyDataTask(familyInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
            // Opens a pending push page once, now that the family it may belong to is current.
            toPushH5();
            // Starts endpoint status tracking for the new family; onDestroy tears it down.
            BLEndpointStatusManager.getInstance().init(this, true);
            queryMaintenanceData();
        }
    }

    /**
     * Opens mPushUrl in a Cordova page only while the gate is set, and clears the gate first so
     * the same URL is not opened twice.
     */
    private void toPushH5() {
        if (!TextUtils.isEmpty(mPushUrl) && mIsNeedNotify) {
            mIsNeedNotify = false;
            Intent intent = new Intent(HomePageActivity.this, BaseCordovaActivity.class);
            intent.putExtra("INTENT_URL", mPushUrl);
            startActivity(intent);
        }
    }

    /**
     * Tells only the fragments that were already created about the new family; the scene and
     * device list fragments are not told here.
     */
    private void switchFragmentFamily() {
        if (mHomePageFragment != null ) {
            mHomePageFragment.switchFamily(mBlFamilyInfo);
        }
        if (mMeHomeFragment != null) {
            mMeHomeFragment.switchFamily(mBlFamilyInfo);
        }
    }
    
    /**
     * Loads the family icon unless its path equals the tag of the last loaded URI; a null icon
     * path shows the default picture, and a null family changes nothing.
     */
    private void loadFmailyImageView(){
        if (mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() != null && !mBlFamilyInfo.getIconPath().equals(mFamilyImageView.getTag())) {
            mBlImageLoaderUtils.displayImage(mBlFamilyInfo.getIconPath(), mFamilyImageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // The tag records the loaded URI so the next call skips this image; a null
                    // bitmap still falls back to the default picture.
                    view.setTag(imageUri);
                    if (loadedImage != null) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    // Clearing the tag makes the next call try the same path again.
                    view.setTag(null);
                    ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                }
            });
        }else if(mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() == null){
            mFamilyImageView.setImageResource(R.drawable.default_family_bg);
        }
    }
    /**
     * Delegates to the home fragment, which exists once sufData has shown the home tab.
     */
    public void switchRoom(String roomId){
        mHomePageFragment.switchRoom(roomId);
    }

    /**
     * Gives the bottom menu a gray background when a shadow is wanted and white otherwise.
     */
    public void setMenuShadow(boolean show){
        if (show){
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.eaeae5));
        }else{
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Handles a new launch while this activity exists: a push URL, a family or room to show, a tab
     * to open and an activity to forward to, in that order.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new URL replaces the old one; the open gate is set again only when a URL is present,
        // so an intent without one cannot reopen an old page.
        mPushUrl = intent.getStringExtra("INTENT_URL");
        String familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        if (!TextUtils.isEmpty(mPushUrl)) {
            mIsNeedNotify = true;
            // A URL naming a family opens at once only if that family is current; otherwise it
            // waits until switchFamily makes that family current, and its familyId overrides the
            // INTENT_FAMILY_ID extra.
            if (mPushUrl.contains("familyId")) {
                Uri uri = Uri.parse(mPushUrl);
                familyId = uri.getQueryParameter("familyId");
                if (mBlFamilyInfo != null && mBlFamilyInfo.getFamilyId().equals(familyId)) {
                    toPushH5();
                }
            } else {
                toPushH5();
            }
        } else {
            mIsNeedNotify = false;
        }
        String classStr = intent.getStringExtra("INTENT_CLASS");
        BLRoomInfo roomInfo = (BLRoomInfo) intent.getSerializableExtra("INTENT_ROOM");
        int pageId = intent.getIntExtra("INTENT_PAGE_ID", -1);
        // The family is looked up from the id chosen above, which may be null when neither the URL
        // nor the extras gave one.
        BLFamilyInfo familyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        // A room extra wins over a family: the home tab is shown, the room list refreshed and the
        // room selected, and any room held in BLCameraInfo.mChooseRoom is cleared.
        if (roomInfo != null) {
            switchFragment(PAGE_HOME);
            refreshRoomList();
            mHomePageFragment.switchRoom(roomInfo);
            if (BLCameraInfo.mChooseRoom != null) {
                BLCameraInfo.mChooseRoom = null;
            }
        } else if (familyInfo != null) {
            switchFamily(familyInfo);
        }

        // The page id is applied last, so it overrides the home tab picked by the room branch.
        if (pageId != -1) {
            switchFragment(pageId);
        }
        // The same intent, with all its extras, is retargeted to the named class and started,
        // forwarding the launch to that screen.
        if (classStr != null) {
            intent.setClassName(this, classStr);
            startActivity(intent);
        }
    }

    /**
     * Asks the home fragment to redraw its room list; it requires mHomePageFragment to exist.
     */
    private void refreshRoomList(){
        mHomePageFragment.notifyRoomDataSetChanged();
    }


    /**
     * Back closes an open drawer first, the left one when both are open; otherwise the home
     * fragment may consume it, and only then the double press to exit applies.
     */
    @Override
    public void onBackPressed() {
        if(mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(!mDrawerLayout.isDrawerOpen(Gravity.LEFT) ? Gravity.RIGHT :  Gravity.LEFT );
        }else if (mHomePageFragment.onBackPressed()) {
            return;
        } else {
            // First press shows a toast and arms mCanExit for 1000 ms; e.g. a second press 0.6 s
            // later exits, while one 1.2 s later only shows the toast again.
            if(mCanExit) {
                appExist();
            } else {
                mCanExit = true;
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_SHORT).show();
                }
                mExitTimer = new Timer();
                mExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mExitTimer.cancel();
                        mCanExit = false;
                    }
                }, 1000);
            }
        }
    }

    /**
     * Finishes the application through its own finish method and then this activity.
     */
    private void appExist() {
        mApplication.finish();
        finish();
    }

    /**
     * Saves the current family id and shown room id for this user, which initCurFamily reads back
     * on the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBlFamilyInfo != null) {
            BLRoomInfo roomInfo = mHomePageFragment.getShowRoomInfo();
            AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), mBlFamilyInfo.getFamilyId(), roomInfo != null ? roomInfo.getRoomId() : null);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops endpoint status tracking started in switchFamily and removes the EventBus
        // registration made in onCreate.
        super.onDestroy();
        BLEndpointStatusManager.getInstance().destroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after onCreate, or any resume with no family chosen, picks a
        // family; later resumes keep the current one.
        if (mBlFamilyInfo == null) {
            initCurFamily();
        }
        // Reloads the family icon; the tag check inside skips it when the icon is unchanged.
        loadFmailyImageView();

        // Consumes the room refresh flag set elsewhere, so a change made on another screen shows
        // up when returning here.
        if (BLSettings.MEED_REFRESH_ROOM) {
            BLSettings.MEED_REFRESH_ROOM = false;
            refreshRoomList();
        }
    }

    /**
     * Any non-null QueryMaintenanceResult posted on the default EventBus reloads the current
     * family from the cloud; it is delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateFamilyInfoEvent(QueryMaintenanceResult data) {
        if (data != null) {
            new DowanLoadFamilyDataTask(mBlFamilyInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    /**
     * Both handled requests read a family from the INTENT_DEVICE extra on RESULT_OK: request 4
     * replaces the current family object directly and only refreshes the home view and icon, while
     * request 5 runs the full switchFamily.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode== RESULT_OK){
            if(4==requestCode){
                mBlFamilyInfo = (BLFamilyInfo)data.getSerializableExtra("INTENT_DEVICE");
                mHomePageFragment.refreshFamilyView(mBlFamilyInfo);
                loadFmailyImageView();
            }else if(5==requestCode){
                BLFamilyInfo familyInfo = (BLFamilyInfo)data.getSerializableExtra("INTENT_DEVICE");
                switchFamily(familyInfo);
            }
        }
    }

    /**
     * Stores the current family so restoreActivity can tell whether there was one when the
     * activity is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("INTENT_FAMILY", mBlFamilyInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreActivity(savedInstanceState);
    }

    /**
     * When a family was saved, the rebuilt activity finishes and starts again with its original
     * intent, so the screen goes through onCreate with fresh state.
     */
    private void restoreActivity(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            BLFamilyInfo familyInfo = (BLFamilyInfo) savedInstanceState.getSerializable("INTENT_FAMILY");
            if (familyInfo != null) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the room the home fragment shows; needs mHomePageFragment to exist.
     */
    public BLRoomInfo getShowRoomInfo(){
        return mHomePageFragment.getShowRoomInfo();
    }

    public HomePageFragment getHomePageFragment(){
        return mHomePageFragment;
    }

    /**
     * Looks up private data for the user name on an io thread and handles the reply on the main
     * thread; errors and completion are ignored.
     */
    private void queryUserPrivateData(){
        BLPrivateDataManager dataManager = new BLPrivateDataManager(this);
        dataManager.joinFamilyByPrivateData(AppContents.getUserInfo()
                .getUserName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<QueryQrFamilyResult>() {
                    @Override
                    public void onNext(@NotNull QueryQrFamilyResult queryQrFamilyResult) {
                        BLLog.d(getPackageName(), "QrFamilyResult: " + JSON.toJSONString(queryQrFamilyResult));
                        // Only a successful reply with QR data acts: data containing "-v2" joins
                        // by code at once, while other data opens FamilyInfoJoinActivity if a
                        // family id came with it.
                        if (queryQrFamilyResult.isSuccess() && !TextUtils.isEmpty(queryQrFamilyResult.getQrData())) {
                            if (queryQrFamilyResult.getQrData().contains("-v2")) {
                                joinFamilyByCode(queryQrFamilyResult.getQrData()) ;
                            }else{
                                if (!TextUtils.isEmpty(queryQrFamilyResult.getFamilyid())) {
                                    Intent intent = new Intent();
                                    intent.setClass(HomePageActivity.this, FamilyInfoJoinActivity.class);
                                    intent.putExtra("INTENT_ID", queryQrFamilyResult.getQrData());
                                    intent.putExtra("INTENT_FAMILY", queryQrFamilyResult);
                                    HomePageActivity.this.startActivity(intent);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Joins a family by code off the main thread; on success with a family id,
     * GetUserFamilyDataTask refreshes the family list and offers to switch to it.
     */
    private void joinFamilyByCode(String fid){
        BLPrivateDataManager dataManager = new BLPrivateDataManager(this);
        dataManager.joinFamilyByCode(fid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new DisposableObserver<JoinFamilyResult>() {
                    @Override
                    public void onNext(@NonNull JoinFamilyResult joinFamilyResult) {
                        if (joinFamilyResult.succeed() && !TextUtils.isEmpty(joinFamilyResult.getFamilyId())) {
                            new GetUserFamilyDataTask(joinFamilyResult.getFamilyId()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    /**
     * Runs only when the current family's extend JSON holds both projectid and spaceid, and
     * queries the private data record named Familyreq_ plus the project id.
     */
    private void queryMaintenanceData(){
        BLPrivateDataManager dataManager = new BLPrivateDataManager(this);
        if(mBlFamilyInfo!=null && !TextUtils.isEmpty(mBlFamilyInfo.getExtend())){
            JSONObject object= JSON.parseObject(mBlFamilyInfo.getExtend());
            final String projectId = object.getString("projectid");
            final String spaceId = object.getString("spaceid");
            if(!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(spaceId)){
                dataManager.operateUserPrivateData("query", "Familyreq_" + projectId, null,BLDataBaseResult.class)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DisposableObserver<BLDataBaseResult>() {
                    @Override
                    public void onNext(@NotNull BLDataBaseResult blDataBaseResult) {
                        // The result is reset for every reply, so a failed or empty reply leaves
                        // no old record behind.
                        mMaintenanceResult = null;
                        if (blDataBaseResult != null && blDataBaseResult.succeed()) {
                            PrivateDataResult dataResult = blDataBaseResult.getDataObject(PrivateDataResult.class);
                            if (dataResult != null) {
                                List<PrivateDataInfo> infoList = dataResult.getDataList();
                                if (infoList != null && infoList.size() > 0) {
                                    // Only the first record is used; its data text is parsed as a
                                    // QueryMaintenanceResult.
                                    PrivateDataInfo info = infoList.get(0);
                                    if (!TextUtils.isEmpty(info.getData())) {
                                        mMaintenanceResult = JSON.parseObject(info.getData(), QueryMaintenanceResult.class);
                                    }
                                }
                            }
                        }

                        // The dialog appears only when the record belongs to this family's space
                        // and its status equals the literal checked here; accepting opens
                        // ApplyMaintenanceActivity with request code 1000.
                        if (mMaintenanceResult != null && spaceId.equals(mMaintenanceResult.getSpaceid()) && "已处理".equals(mMaintenanceResult.getStatus())) {
                            BLAlert.showDilog(HomePageActivity.this, getString(R.string.str_common_hint),
                                    getString(R.string.str_family_sync_hint, mBlFamilyInfo.getName()), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener(){
                                        @Override
                                        public void onPositiveClick() {
                                            super.onPositiveClick();
                                            Intent intent = new Intent();
                                            intent.putExtra("INTENT_MAINTENANCE", mMaintenanceResult);
                                            intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);
                                            intent.setClass(HomePageActivity.this, ApplyMaintenanceActivity.class);
                                            startActivityForResult(intent, 1000);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            }
        }
    }


    /**
     * Refreshes the local family list in the background, then leaves for the welcome screen if no
     * family remains and, when built with a family id, offers to switch to that family.
     */
    private class GetUserFamilyDataTask extends AsyncTask<Void, Void, Void> {
        private String mFamilyId;

        public GetUserFamilyDataTask(){

        }
        public GetUserFamilyDataTask(String familyId){
            mFamilyId = familyId;
        }
        @Override
        protected Void doInBackground(Void... paramArrayOfParams) {
            // checkFamilyListUpdateState runs with the database helper off the main thread; a
            // missing family manager skips the refresh.
            if (mApplication.mBLFamilyManager != null) {
                mApplication.mBLFamilyManager.checkFamilyListUpdateState(getHelper());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mApplication.mBLFamilyManager != null && mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
                Intent intent = new Intent();
                intent.setClass(HomePageActivity.this, WelcomeHomePageActivity.class);
                HomePageActivity.this.startActivity(intent);
                HomePageActivity.this.finish();
            }

            // With a family id from a join, a yes in the dialog switches to that family with the
            // cloud update check.
            if(!TextUtils.isEmpty(mFamilyId)) {
                final BLFamilyInfo familyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(mFamilyId);
                if (familyInfo != null) {
                    BLAlert.showDilog(HomePageActivity.this, getString(R.string.str_common_hint),
                            getString(R.string.str_new_family_hint, familyInfo.getName()), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener(){
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            switchFamily(familyInfo, true);
                        }
                    });
                }
            }
        }

    }

    /**
     * Asks the cloud for the state of one family by its id and version, updates the local copy to
     * match, then switches to a suitable family or leaves for the welcome screen.
     */
    private class DowanLoadFamilyDataTask extends AsyncTask<String, Void, Boolean> {

        private BLProgressDialog progressDialog;
        /**
         * State codes read from the first cloud entry: 0 new, 1 updated, 2 deleted; -1 means no
         * reply was read.
         */
        private final int FAMILY_ISNEW = 0;
        private final int FAMILY_UPDATE = 1;
        private final int FAMILY_DELETE = 2;
        private int mFamilyState = -1;
        private BLFamilyInfo switchFamily;

        public DowanLoadFamilyDataTask(BLFamilyInfo familyInfo){
            switchFamily = familyInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog appears only when the family has no version string yet;
            // onPostExecute dismisses it.
            if(TextUtils.isEmpty(switchFamily.getFamilyVersion())){
                progressDialog = BLProgressDialog.createDialog(HomePageActivity.this, R.string.downing);
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... paramArrayOfParams) {
            MyFamilyVersionInfo versionInfo = new MyFamilyVersionInfo();
            versionInfo.setFamilyid(switchFamily.getFamilyId());
            versionInfo.setVersion(switchFamily.getFamilyVersion());
            List<MyFamilyVersionInfo> versionInfos = new ArrayList<>();
            versionInfos.add(versionInfo);
            // Sends a list with one version entry, so the first returned entry is the one for this
            // family.
            List<FamilyDataInfo> updataInfo = mApplication.mBLFamilyManager.loadCloudFamilyData(versionInfos);
            if (updataInfo != null) {
                mFamilyState = updataInfo.get(0).getFamilystate();
                // An update deletes the local family and writes the cloud data in its place; a
                // delete only removes it.
                if (mFamilyState == FAMILY_UPDATE) {
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                    mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), updataInfo);
                } else if (mFamilyState == FAMILY_DELETE){
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                }
                // True means cloud data was read; null means no data came back and onPostExecute
                // does nothing but dismiss the dialog.
                return true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result != null && result) {
                // A new state changes nothing; otherwise an empty family list sends the user to
                // the welcome screen and finishes this activity.
                if (mFamilyState != FAMILY_ISNEW) {
                    if (mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
                        Intent intent = new Intent();
                        intent.setClass(HomePageActivity.this, WelcomeHomePageActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // For update or delete, the module status cache is cleared and a family is
                        // picked: the reloaded copy after an update, or the first remaining family
                        // after a delete, e.g. deleting B from A and B switches to A.
                        if (mFamilyState == FAMILY_DELETE || mFamilyState == FAMILY_UPDATE) {
                            BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
                            BLFamilyInfo familyInfo = switchFamily;
                            if (mFamilyState == FAMILY_UPDATE) {
                                familyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(switchFamily.getFamilyId());
                            }else{
                                familyInfo = mApplication.mBLFamilyManager.getFamilyList().get(0);
                            }
                            // Clearing the current family makes switchFamily pass its id and
                            // version check even when the id is unchanged.
                            mBlFamilyInfo = null;
                            switchFamily(familyInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's newest notification with the login session in the header and shows the
     * tab badge while it has not been read.
     */
    private class NotifyPushQueryTask extends AsyncTask<Void, Void, NotifyPushQueryResult> {

        @Override
        protected NotifyPushQueryResult doInBackground(Void... params) {
            QueryNotifyPushParam param = new QueryNotifyPushParam();
            // Asks for a count of one with the queried flag enabled, so the reply holds at most
            // the latest notification and whether it was read.
            param.setCount(1);
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setQueryedflagenable(true);

            String json = JSON.toJSONString(param);
            UserHeadParam headParam = new UserHeadParam();
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(HomePageActivity.this);
            NotifyPushQueryResult result = accessor.execute(BLApiUrls.NOTIFY_PUSH_QUEYR, headParam, json, NotifyPushQueryResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(NotifyPushQueryResult result) {
            super.onPostExecute(result);
            // The badge is shown only for status 0 with a first item not yet read; a null reply,
            // an error status or an empty list all hide it.
            if (result != null) {
                if (result.getStatus() == 0 && result.getData() != null) {
                    List<NotifyPushQueryResult.DataBean> datas = result.getData();
                    if (datas.size() > 0) {
                        boolean showMsgTip = !datas.get(0).isQueryed();
                        if (showMsgTip) {
                            changeShowMessageTip(true);
                            return;
                        }
                    }

                }
            }
            changeShowMessageTip(false);
        }
    }
}
