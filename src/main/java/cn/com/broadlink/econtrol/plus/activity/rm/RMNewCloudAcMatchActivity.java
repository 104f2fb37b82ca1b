/*
 * Lets the user try candidate air-conditioner IR code files one page at a time and pick the one
 * that works for a device. Each pager page loads a code file and builds a remote whose buttons
 * edit a shared simulated state. That state is turned into an IR code and sent through the device
 * on a background task. The first code that is actually generated reveals the match buttons.
 * "Works" passes the page's URL and ID on to add a module, while "doesn't work" advances, hands
 * the same lists to another matching screen, or opens the failure screen, depending on the mode.
 * The whole state is reset whenever the page changes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.NoScrollHorizontalViewPager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A single activity drives three flows, chosen by the mode extra. They differ only in how the
 * title counts pages, the text of the negative button and what happens after the last page.
 */
public class RMNewCloudAcMatchActivity extends TitleActivity {

    /**
     * This is the default when the intent carries no INTENT_TYPE extra. Its last page hands off to
     * RmCloudAcMatchActivity instead of the failure screen.
     */
    public static final int    MODE_HOT    = 0;

    /**
     * In this mode the negative button goes straight to the failure screen, whatever page is
     * showing.
     */
    public static final int    MODE_SINGLE = 1;

    /**
     * Page numbers in the title are shifted by 3 in this mode, and running out of pages opens the
     * failure screen.
     */
    public static final int    MODE_REST   = 2;

    private int                 mMode       = MODE_HOT;                                    // 模式

    private NoScrollHorizontalViewPager                 mVPContent;                    // 码库页面

    private Button              mBtnMatchPrevious;                                          // 上一条

    private Button              mBtnMatchPositive;                                          // 可用

    private Button              mBtnMatchNegative;                                          // 不可用

    /**
     * This list is parallel to mAcIrIdList: index i of both describes pager page i. The pager's
     * page count is the size of this list.
     */
    private ArrayList<String>   mAcUrlList;                                            // AC码组

    /**
     * This list must be at least as long as mAcUrlList, because the positive button reads it at
     * the current pager position.
     */
    private ArrayList<String>   mAcIrIdList;                                            // AC码组

    private CodeAdapter         mAdapter;                                            // 适配器

    private LinearLayout    mLLMatch;                                           // 匹配布局

    /**
     * One simulated state is shared by every page. A page change replaces it with a new instance,
     * so each candidate code starts from defaults, and instantiateItem then seeds it from the code
     * file's limits.
     */
    private BLCloudAcInfo   mCloudAcInfo;                                   // AC信息
    
    private String              mIconPath;                                          // icon路径

    private BLRmBrandInfo       mBrandInfo;

    private BLDeviceInfo        mDeviceInfo;                                    // 设备信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The call order matters here. Views must be found before listeners are attached to them,
        // and mAdapter is only created in initView. The listeners dereference mAdapter only when
        // clicked, which happens after onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_ac_match_layout);
        initData();
        findView();
        setListener();
        initView();
    }

    /**
     * Both lists are required. getCount, initView and the click handlers call size() and get() on
     * them without null checks.
     */
    private void initData() {
        mMode = getIntent().getIntExtra("INTENT_TYPE", MODE_HOT); // 模式
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE"); // 设备信息
        mAcUrlList = getIntent().getStringArrayListExtra("INTENT_ARRAY"); // 码库地址
        mAcIrIdList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF"); // 码库ID
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT"); // 品牌
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH"); // icon路径

        mCloudAcInfo = new BLCloudAcInfo();
    }

    private void findView() {

        mVPContent = (NoScrollHorizontalViewPager) findViewById(R.id.vp_content);

        mLLMatch = (LinearLayout) findViewById(R.id.ll_match);
        mBtnMatchPrevious = (Button) findViewById(R.id.btn_match_previous);
         mBtnMatchPositive = (Button) findViewById(R.id.btn_match_positive);
        mBtnMatchNegative = (Button) findViewById(R.id.btn_match_negative);

    }

    private void setListener() {

        // Cancel shows the same confirmation dialog as the back key.
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });

        // 上一条
        mBtnMatchPrevious.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The state is reset before notifyDataSetChanged. Because getItemPosition returns
                // POSITION_NONE, the pager rebuilds its pages, and they seed their remote from
                // this fresh state.
                mCloudAcInfo = new BLCloudAcInfo();
                mAdapter.notifyDataSetChanged();
                mVPContent.setCurrentItem(mVPContent.getCurrentItem() - 1);
                // The previous button hides on the first page, so it is only visible when a lower
                // page exists.
                if (mVPContent.getCurrentItem() == 0) {
                    mBtnMatchPrevious.setVisibility(View.GONE);
                }
                // After going back, the current page can no longer be the last, so the negative
                // button returns to its default text.
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless);
                // In MODE_REST the title is shifted by 3. For example, going back to position 0
                // with 3 pages gives the arguments 4 and 6.
                int offset = mMode == MODE_REST ? 3 : 0;
                setTitle(getString(R.string.str_rm_code_match_title, offset + mVPContent.getCurrentItem() + 1, offset + mAdapter.getCount()));
            }
        });

        // 是
        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The current pager position picks the URL and ID of the code the user confirmed.
                int position = mVPContent.getCurrentItem();
                String controlUrl = mAcUrlList.get(position);
                String irId = mAcIrIdList.get(position);
                saveModule(controlUrl, irId);
            }
        });

        // 不是
        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switch (mMode) {
                    case MODE_SINGLE:
                        toFailActivity();
                        break;
                    case MODE_HOT:
                        // For example, with 3 pages at position 1: 2 < 3, so the pager moves to
                        // position 2. Since 3 == 3, the button text then switches to the prompt
                        // for changing remote mode.
                        if (mVPContent.getCurrentItem() + 1 < mAdapter.getCount()) {
                            mCloudAcInfo = new BLCloudAcInfo();
                            mAdapter.notifyDataSetChanged();
                            mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                            mBtnMatchPrevious.setVisibility(View.VISIBLE);
                            if (mVPContent.getCurrentItem() + 1 == mAdapter.getCount()) {
                                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_remote_mode);
                            }
                            setTitle(getString(R.string.str_rm_code_match_title, mVPContent.getCurrentItem() + 1, mAdapter.getCount()));
                        } else {
                            // On the last page the same lists and extras are forwarded to
                            // RmCloudAcMatchActivity. This activity is not finished, so it stays
                            // on the back stack.
                            Intent intent = new Intent(RMNewCloudAcMatchActivity.this, RmCloudAcMatchActivity.class);
                            intent.putExtra("INTENT_CAT", mBrandInfo);
                            intent.putStringArrayListExtra("INTENT_ARRAY", mAcUrlList);
                            intent.putStringArrayListExtra("INTENT_ARRAY_REF", mAcIrIdList);
                            // INTENT_DATA is passed through exactly as received; this activity
                            // never reads it.
                            intent.putExtra("INTENT_DATA", getIntent().getSerializableExtra("INTENT_DATA"));
                            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                            intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                            startActivity(intent);
                        }
                        break;
                    case MODE_REST:
                        // This has the same stepping as MODE_HOT, but the last-page text is the
                        // end text and running past the end opens the failure screen.
                        if (mVPContent.getCurrentItem() + 1 < mAdapter.getCount()) {
                            mCloudAcInfo = new BLCloudAcInfo();
                            mAdapter.notifyDataSetChanged();
                            mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                            mBtnMatchPrevious.setVisibility(View.VISIBLE);
                            if (mVPContent.getCurrentItem() + 1 == mAdapter.getCount()) {
                                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                            }
                            // The title uses the same 3-page shift as in initView. For example,
                            // moving to position 1 of 2 pages shows 5 of 5.
                            setTitle(getString(R.string.str_rm_code_match_title, 3 + mVPContent.getCurrentItem() + 1, 3 + mAdapter.getCount()));
                        } else {
                            toFailActivity();
                        }
                        break;
                }

            }
        });
    }

    private void initView() {

        // mAdapter is assigned here, after setListener, so the button handlers may only run once
        // onCreate has finished.
        mAdapter = new CodeAdapter();

        mVPContent.setAdapter(mAdapter);

        switch (mMode) {
            case MODE_SINGLE:
                setTitle(R.string.str_rm_code_match_tree_title);
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                break;
            case MODE_HOT:
                // With only one candidate, the first page is already the last, so the last-page
                // text is set up front.
                if (mAcUrlList.size() == 1) {
                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_remote_mode);
                }
                // The title shows page 1 of the page count. The following dialog only has a
                // dismiss button; its listener overrides nothing.
                setTitle(getString(R.string.str_rm_code_match_title, 1, mAdapter.getCount()));
                BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_hint), getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {

                });
                break;
            case MODE_REST:
                // This mirrors the MODE_HOT single-page check, but uses the end text.
                if (mAcUrlList.size() == 1) {
                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                }
                // The first page is numbered 4, and the total is 3 plus the count. For example, 2
                // codes give "4/5".
                setTitle(getString(R.string.str_rm_code_match_title, 4, 3 + mAdapter.getCount()));
                BLAlert.showDilog(this, null, getString(R.string.str_rm_ac_code_match_hint), getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {

                });
                break;
        }
    }

    @Override
    public void onBackPressed() {

        showExitDialog();
    }

    /**
     * 显示退出提示对话框
     */
    private void showExitDialog() {
        // Confirming opens the brand list. No finish() is called here, so this activity remains
        // beneath it.
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_give_up_hint), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {

                super.onPositiveClick();

                Intent intent = new Intent(RMNewCloudAcMatchActivity.this, RMAcTvBrandListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 展示匹配布局
     */
    private void showMatchLayout() {
        // The flag must be set before notifyDataSetChanged, because only rebuilt pages read it.
        // They then get a larger bottom padding that leaves room for the match buttons.
        mAdapter.setShouldScroll(true);
        mAdapter.notifyDataSetChanged();
        mLLMatch.setVisibility(View.VISIBLE);
    }

    /**
     * 发送码
     */
    private void sendCode(BLIrdaConLib irdalib, String codePath, int mode) {

        // While the simulated AC is off, only power codes (mode 0) are generated. Any other button
        // returns here silently, without sending anything or revealing the match layout.
        if (mCloudAcInfo.getStatus() == 0 && mode != 0) {
            return;
        }

        // The IR state is copied from the shared simulated state, plus the current clock hour and
        // minute.
        BLIrdaConState state = new BLIrdaConState();
        state.status = mCloudAcInfo.getStatus();
        state.temperature = mCloudAcInfo.getTem();
        state.mode = mCloudAcInfo.getMode();
        state.wind_speed = mCloudAcInfo.getWindSpeed();
        state.hour = BLDateUtils.getCurrrentHour();
        state.minute = BLDateUtils.getCurrrentMin();
        // A null result means no code could be produced for this state. Nothing is sent, and the
        // match layout stays hidden.
        byte[] irCode = irdalib.irda_low_data_output(codePath, mode, 38, state);
        if (irCode == null) {
            return;
        }
        // The bytes go to the device as a hex string. Sending happens off the UI thread on the
        // application's shared executor.
        String code = BLCommonUtils.bytesToHexString(irCode);
        SendIrTask sendIrTask = new SendIrTask(this, code, mDeviceInfo.getPid(), mDeviceInfo.getDid());
        sendIrTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        // The first code that is actually generated reveals the match buttons. Later sends skip
        // this branch, so the pages are rebuilt only once.
        if (mLLMatch.getVisibility() != View.VISIBLE) {
            showMatchLayout();
        }
    }

    /**
     * 保存模块
     */
    private void saveModule(String url, String irId) {

         // The confirmed code is serialised as a ModuleRelationInfo JSON string and passed on as
         // INTENT_EXTEND.
         String extend;

        ModuleRelationInfo info = new ModuleRelationInfo();
        info.setCodeUrl(url);
        // The IR ID is optional: null or empty leaves it unset. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        if (!TextUtils.isEmpty(irId)) {
            info.setIrid(Long.parseLong(irId));
        }
        extend = JSON.toJSONString(info);
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_EXTEND", extend);
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
        intent.putExtra("INTENT_ICON", mIconPath);
        intent.putExtra("INTENT_TYPE", 10);
        intent.setClass(RMNewCloudAcMatchActivity.this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * 跳转失败界面
     */
    private void toFailActivity() {
        // The failure screen is opened the same way from MODE_SINGLE and from the end of
        // MODE_REST.
        Intent intent = new Intent(RMNewCloudAcMatchActivity.this, RMCloudAcMatchFailActivity.class);
        intent.putExtra("INTENT_TYPE", 1);
        intent.putExtra("INTENT_TITLE", getString(R.string.str_rm_ac_one_code_match_title));
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ICON", mIconPath);
        startActivity(intent);
    }

    /**
     * 发送码任务
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {

        /**
         * The activity is held weakly, so a pending send does not keep a closed activity alive.
         * onPostExecute checks whether it is still there.
         */
        private final WeakReference<RMNewCloudAcMatchActivity> mReference;

        private String                                                   mPid;

        private String                                                   mDid;

        private String                                                   mIrCode;

        private SendIrTask(RMNewCloudAcMatchActivity activity, String code, String pid, String did) {
            mReference = new WeakReference<RMNewCloudAcMatchActivity>(activity);
            mIrCode = code;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {

            // The control parameter is built once and reused for every attempt.
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrCode);

            BLStdControlResult result = null;
            // The task makes up to three attempts and stops at the first success. result keeps the
            // last attempt, so if all three fail, the third failure is reported.
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, param);
                if (result != null && result.succeed()) {
                    break;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // If the activity has already been collected, the result is dropped without a toast.
            if (mReference.get() == null) {
                return;
            }

            // No result at all shows the network error. A failed result shows its message, and a
            // success shows nothing.
            if (result == null) {
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLToast.show(mReference.get(), result.getMsg());
            }
        }
    }

    /**
     * Each page shows the remote for the code file at the same index in mAcUrlList. Pages read and
     * write the outer activity's shared state and call its sendCode.
     */
    private class CodeAdapter extends PagerAdapter {

        /**
         * When this flag is true, pages are built with room at the bottom for the match buttons.
         * It is false until showMatchLayout sets it.
         */
        private boolean mShouldScroll;

        @Override
        public int getCount() {
            return mAcUrlList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // live pages. That is how a new state or padding reaches pages that already exist.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View itemView = getLayoutInflater().inflate(R.layout.rm_ac_match_item, container, false);

            RelativeLayout screenDisplayLayout = (RelativeLayout) itemView.findViewById(R.id.screen_display_view);
            final TextView curTempView = (TextView) itemView.findViewById(R.id.cur_ac_temp_view);
            TextView curTempUnitView = (TextView) itemView.findViewById(R.id.cur_ac_temp_unit_view);
            ImageButton pwrBtn = (ImageButton) itemView.findViewById(R.id.btn_pwr);
            Button modeBtn = (Button) itemView.findViewById(R.id.btn_mode);
            final Button modeCoolBtn = (Button) itemView.findViewById(R.id.btn_mode_cool);
            final Button modeHeatBtn = (Button) itemView.findViewById(R.id.btn_mode_heat);
            final Button modeAutoBtn = (Button) itemView.findViewById(R.id.btn_mode_auto);
            final Button modeDehumidificationBtn = (Button) itemView.findViewById(R.id.btn_mode_dehumidification);
            final Button modeVentilationBtn = (Button) itemView.findViewById(R.id.btn_mode_ventilation);
            final ImageView curModeView = (ImageView) itemView.findViewById(R.id.mode_view);
            final ImageView curWindView = (ImageView) itemView.findViewById(R.id.wind_view);
            final BLRMControlBtnView tempControlBtn = (BLRMControlBtnView) itemView.findViewById(R.id.btn_temp_control);
            BLRMControlBtnView windControlBtn = (BLRMControlBtnView) itemView.findViewById(R.id.btn_wind_control);
            windControlBtn.setTitle(R.string.str_devices_wind_velocity);
            tempControlBtn.setTitle(R.string.str_devices_temperature);

            LinearLayout llBottom = ((LinearLayout) itemView.findViewById(R.id.ll_bottom));
            // The bottom area takes the screen height left after the status bar and a fixed dp
            // allowance.
            int bottomHeight = BLSettings.P_HEIGHT - BLSettings.STATUS_HEIGHT - BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 123 + 156);
            ViewGroup.LayoutParams layoutParams = llBottom.getLayoutParams();
            layoutParams.height = bottomHeight;
            llBottom.setLayoutParams(layoutParams);

            LinearLayout llContent = (LinearLayout) itemView.findViewById(R.id.ll_content);
            // With the match buttons showing, the bottom padding is 70dp. Otherwise it is 20 raw
            // pixels.
            if (mShouldScroll) {
                llContent.setPadding(BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 70));
            } else {
                llContent.setPadding(BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 20);
            }

            final String codeUrl = mAcUrlList.get(position);
            // The local code file is found by the MD5 of its URL under CONCODE_PATH.
            final String codePath = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(codeUrl);
            File acFile = new File(codePath);
            // When the file is missing, the page is still added but no button gets a listener, so
            // nothing can be sent from it.
            if (!acFile.exists()) {
                container.addView(itemView);
                return itemView;
            }

            final BLIrdaConLib irdalib = new BLIrdaConLib();
            // If the library cannot read product info from the file, the page is likewise shown
            // without listeners.
            final BLIrdaConProduct acProduct = irdalib.irda_con_get_info(codePath);
            if (acProduct == null) {
                container.addView(itemView);
                return itemView;
            }

            boolean ac_temperature_not_used = true;
            // A product counts as temperature-capable unless its mode, status and wind speed
            // counts are all zero.
            if (!(acProduct.mode_count == 0 && acProduct.status_count == 0 && acProduct.windspeed_count == 0)) {
                ac_temperature_not_used = false;
                // Only the first windspeed_count entries are sorted ascending. The wind up and
                // down handlers step to the neighbouring index, so each step moves to the next
                // larger or smaller code.
                Arrays.sort(acProduct.windspeed, 0, acProduct.windspeed_count);

                // The state is seeded only when its temperature is below the product minimum. It
                // is turned on, set to 23 when 23 lies strictly inside the range, and otherwise
                // set to the minimum. For example, a range of 16–30 gives 23, and a minimum of 24
                // gives 24. The first listed mode and the lowest wind speed are also taken.
                if (mCloudAcInfo.getTem() < acProduct.min_temperature) {
                    mCloudAcInfo.setStatus(1);
                    if ((acProduct.min_temperature < 23) && (23 < acProduct.max_temperature)) {
                        mCloudAcInfo.setTem(23);
                    } else {
                        mCloudAcInfo.setTem(acProduct.min_temperature);
                    }
                    if (acProduct.mode_count >= 1) {
                        mCloudAcInfo.setMode(acProduct.mode[0]);
                    }
                    if (acProduct.windspeed_count >= 1) {
                        mCloudAcInfo.setWindSpeed(acProduct.windspeed[0]);
                    }
                }

                // A range of 0 to 0 hides the temperature text.
                if (acProduct.min_temperature == 0 && acProduct.max_temperature == 0) {
                    curTempView.setVisibility(View.INVISIBLE);
                    curTempUnitView.setVisibility(View.INVISIBLE);
                }

                screenDisplayLayout.setVisibility(View.GONE);
                modeBtn.setVisibility(View.GONE);

                // Only mode buttons whose value appears in the product's mode list are made
                // visible. Values outside 0–4 show nothing.
                for (int i = 0; i < acProduct.mode_count; i++) {
                    switch (acProduct.mode[i]) {
                        case 0:
                            modeAutoBtn.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            modeCoolBtn.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            modeDehumidificationBtn.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            modeVentilationBtn.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            modeHeatBtn.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } else {
                // A product without temperature support gets the screen display and the single
                // generic mode button instead of the per-mode buttons and the temperature.
                screenDisplayLayout.setVisibility(View.VISIBLE);
                modeBtn.setVisibility(View.VISIBLE);

                modeAutoBtn.setVisibility(View.GONE);
                modeCoolBtn.setVisibility(View.GONE);
                modeDehumidificationBtn.setVisibility(View.GONE);
                modeHeatBtn.setVisibility(View.GONE);
                modeVentilationBtn.setVisibility(View.GONE);

                curTempView.setVisibility(View.INVISIBLE);
                curTempUnitView.setVisibility(View.INVISIBLE);
            }
            final boolean hasTemAc = !ac_temperature_not_used;
            // The page opens already showing the state that was just seeded.
            showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
            pwrBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // With a single status code, power always sets the state to on; otherwise it
                    // toggles. For a product without temperature support, the state is always set
                    // to off, and the power code is still sent, because mode 0 passes sendCode's
                    // guard.
                    if (hasTemAc) {
                        //只有一个开关代码直接开
                        if (acProduct.status_count == 1) {
                            mCloudAcInfo.setStatus(1);
                        } else {
                            if (mCloudAcInfo.getStatus() == 0) {
                                mCloudAcInfo.setStatus(1);
                            } else {
                                mCloudAcInfo.setStatus(0);
                            }
                        }
                    } else {
                        mCloudAcInfo.setStatus(0);
                    }
                    sendCode(irdalib, codePath, 0);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            });

            // Each mode button stores its mode value and sends with mode 1. When the state is off,
            // sendCode drops the send, but the stored mode is kept and shown.
            OnSingleClickListener modeAutoListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setMode(0);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            modeAutoBtn.setOnClickListener(modeAutoListener);

            OnSingleClickListener modeCoolListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setMode(1);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            modeCoolBtn.setOnClickListener(modeCoolListener);

            OnSingleClickListener modeHeatListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setMode(4);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            modeHeatBtn.setOnClickListener(modeHeatListener);

            OnSingleClickListener modeDehumidificationListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setMode(2);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            modeDehumidificationBtn.setOnClickListener(modeDehumidificationListener);

            OnSingleClickListener modeVentilationListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setMode(3);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            modeVentilationBtn.setOnClickListener(modeVentilationListener);

            // The generic mode button forces the state on first, so the mode-1 send is not dropped
            // by the guard.
            modeBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    mCloudAcInfo.setStatus(1);
                    sendCode(irdalib, codePath, 1);
                    showAcInfo(hasTemAc, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            });

            final boolean hasTemAcRef = hasTemAc;
            OnSingleClickListener tempUpOnClickListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (hasTemAcRef) {
                        int temperature = mCloudAcInfo.getTem();
                        // The temperature is capped at the product maximum. For example, at 30
                        // with a maximum of 30 it stays at 30, but the up code is still sent.
                        if (temperature < acProduct.max_temperature) {
                            mCloudAcInfo.setTem(temperature + 1);
                        }
                    } else {
                        // A product without temperature support only forces the state on, so that
                        // the mode-2 send gets through the guard.
                        mCloudAcInfo.setStatus(1);
                    }
                    sendCode(irdalib, codePath, 2);
                    showAcInfo(hasTemAcRef, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            tempControlBtn.setOnUpClickListener(tempUpOnClickListener);

            OnSingleClickListener tempDownOnClickListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (hasTemAcRef) {
                        int temperature = mCloudAcInfo.getTem();
                        // The temperature is floored at the product minimum, and the down code
                        // (mode 3) is sent either way.
                        if (temperature > acProduct.min_temperature) {
                            mCloudAcInfo.setTem(temperature - 1);
                        }
                    } else {
                        mCloudAcInfo.setStatus(1);
                    }
                    sendCode(irdalib, codePath, 3);
                    showAcInfo(hasTemAcRef, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            tempControlBtn.setOnDownClickListener(tempDownOnClickListener);

            OnSingleClickListener windUpOnClickListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (hasTemAcRef) {
                        int windSpeedCode = mCloudAcInfo.getWindSpeed();
                        // The current wind code is mapped to its index in the sorted array. An
                        // unknown code maps to index 0.
                        int windSpeedIndex = getWindIndexByWindCode(acProduct, windSpeedCode);
                        // For example, with the speeds [0,1,2], a count of 3 and a current speed
                        // of 1, the index is 1 and the speed becomes 2. At index 2 nothing
                        // changes.
                        if (windSpeedIndex + 1 < acProduct.windspeed_count) {
                            mCloudAcInfo.setWindSpeed(acProduct.windspeed[windSpeedIndex + 1]);
                        }
                    } else {
                        mCloudAcInfo.setStatus(1);
                    }
                    // Wind up and wind down both send with mode 4.
                    sendCode(irdalib, codePath, 4);
                    showAcInfo(hasTemAcRef, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            windControlBtn.setOnUpClickListener(windUpOnClickListener);

            OnSingleClickListener windDownOnClickListener = new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (hasTemAcRef) {
                        int windSpeedCode = mCloudAcInfo.getWindSpeed();
                        int windSpeedIndex = getWindIndexByWindCode(acProduct, windSpeedCode);
                        // At index 0 nothing changes; otherwise the speed steps to the next lower
                        // entry.
                        if (windSpeedIndex > 0) {
                            mCloudAcInfo.setWindSpeed(acProduct.windspeed[windSpeedIndex - 1]);
                        }
                    } else {
                        mCloudAcInfo.setStatus(1);
                    }
                    sendCode(irdalib, codePath, 4);
                    showAcInfo(hasTemAcRef, curTempView, screenDisplayLayout, modeAutoBtn, modeCoolBtn, modeDehumidificationBtn, modeHeatBtn, modeVentilationBtn, tempControlBtn, windControlBtn, curModeView, curWindView);
                }
            };
            windControlBtn.setOnDownClickListener(windDownOnClickListener);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Pages are removed when destroyed, and they are rebuilt from scratch on every
            // refresh.
            container.removeView((View) object);
        }

        /**
         * This setting only affects pages built after it is changed. It is paired with
         * notifyDataSetChanged in showMatchLayout.
         */
        private void setShouldScroll(Boolean shouldScroll) {
            this.mShouldScroll = shouldScroll;
        }

        private int getWindIndexByWindCode(BLIrdaConProduct com, int windCode) {
            // The search runs over the whole array, not just windspeed_count entries, and takes
            // the first match.
            for (int i = 0; i < com.windspeed.length; i++) {
                if (com.windspeed[i] == windCode) {
                    return i;
                }
            }

            // A missing code falls back to index 0. Wind down then leaves the speed unchanged, and
            // wind up moves to the entry at index 1.
            return 0;
        }

        private void showAcInfo(boolean hasTemAcRef, TextView curTempView, RelativeLayout screenDisplayLayout, Button modeAutoBtn, Button modeCoolBtn, Button modeDehumidificationBtn, Button modeHeatBtn, Button modeVentilationBtn, BLRMControlBtnView tempControlBtn, BLRMControlBtnView windControlBtn, ImageView curModeView, ImageView curWindView) {
            // The temperature text is always refreshed. The remaining updates apply only to
            // products with temperature support.
            curTempView.setText(String.valueOf(mCloudAcInfo.getTem()));
            if (hasTemAcRef) {
                // While the state is off, the screen display is hidden and every mode, temperature
                // and wind control is disabled. When on, they are shown and enabled again.
                if (mCloudAcInfo.getStatus() == 0) {
                    screenDisplayLayout.setVisibility(View.INVISIBLE);
                    modeAutoBtn.setEnabled(false);
                    modeCoolBtn.setEnabled(false);
                    modeDehumidificationBtn.setEnabled(false);
                    modeHeatBtn.setEnabled(false);
                    modeVentilationBtn.setEnabled(false);
                    tempControlBtn.setButtonEnable(false);
                    windControlBtn.setButtonEnable(false);
                } else {
                    screenDisplayLayout.setVisibility(View.VISIBLE);
                    modeAutoBtn.setEnabled(true);
                    modeCoolBtn.setEnabled(true);
                    modeDehumidificationBtn.setEnabled(true);
                    modeHeatBtn.setEnabled(true);
                    modeVentilationBtn.setEnabled(true);
                    tempControlBtn.setButtonEnable(true);
                    windControlBtn.setButtonEnable(true);
                }

                // A mode value outside 0–4 leaves the previous mode image in place.
                switch (mCloudAcInfo.getMode()) {
                    case 0:
                        curModeView.setImageResource(R.drawable.rm_ac_auto);
                        break;
                    case 1:
                        curModeView.setImageResource(R.drawable.rm_mod_cool);
                        break;
                    case 2:
                        curModeView.setImageResource(R.drawable.rm_mod_rain);
                        break;
                    case 3:
                        curModeView.setImageResource(R.drawable.rm_mod_wind);
                        break;
                    case 4:
                        curModeView.setImageResource(R.drawable.rm_mod_sun);
                        break;
                }

                // Wind codes 1, 2 and 3 each have their own image. Any other value, including 0,
                // uses the default image.
                switch (mCloudAcInfo.getWindSpeed()) {
                    case 1:
                        curWindView.setImageResource(R.drawable.rm_wind_1);
                        break;
                    case 2:
                        curWindView.setImageResource(R.drawable.rm_wind_3);
                        break;
                    case 3:
                        curWindView.setImageResource(R.drawable.rm_wind_5);
                        break;
                    default:
                        curWindView.setImageResource(R.drawable.rm_ac_auto);
                        break;
                }
            }
        }
    }
}
