/*
 * Asks the user to rate the app or leave feedback, and opens an app market page for this app.
 * checkShouldPop counts calls per user id in preferences and shows the rating list on the third
 * one. Its first item opens the market page and its second opens the feedback web page.
 * popSelectMarketDialog collects candidate market packages, keeps the installed ones, and either
 * opens the only one directly or lets the user pick one from a dialog. gotoMarket is the one place
 * that fires the market intent, with a toast as fallback when that fails.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.adapter.common.CommonAdapter;
import cn.com.broadlink.econtrol.plus.adapter.common.ViewHolder;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLCustomAlert;
import cn.com.broadlink.econtrol.plus.view.BLListBtnAlert;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Description :  弹出五星好评窗口
 */

public class BLRateAndFeedbackUnit {

    private static final String TAG = "BLRateAndFeedbackUnit";
    /**
     * volatile so a thread passing the unlocked check in getInstance sees a fully built instance.
     */
    private static volatile BLRateAndFeedbackUnit instance = null;

    BLRateAndFeedbackUnit() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two threads from each creating one.
     */
    public static final BLRateAndFeedbackUnit getInstance() {
        if (instance == null) {
            synchronized (BLRateAndFeedbackUnit.class) {
                if (instance == null) {
                    instance = new BLRateAndFeedbackUnit();
                }
            }
        }
        return instance;
    }


    public void checkShouldPop(final BaseActivity activity) {
        // The counter is keyed by user id and stops at 3, so each user sees the alert once: calls
        // raise it to 1, 2 and then 3, which pops the alert, and later calls leave it alone.
        int value = BLPreferencesUtils.getInt(activity, AppContents.getUserInfo().getUserId());
        if (value < 3) {
            value++;
            BLPreferencesUtils.putInt(activity, AppContents.getUserInfo().getUserId(), value);
            if (value == 3) {
                popFeedbackAlert(activity);
            }
        }
    }

    public void popFeedbackAlert(final Activity mActivity) {
        // The title is null and the item labels come from market_rank_array. Only positions 0 and
        // 1 do anything.
        BLListBtnAlert.showAlert(mActivity, null,
                mActivity.getString(R.string.tip_market_rank),
                mActivity.getResources().getStringArray(R.array.market_rank_array), new BLListBtnAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int position) {
                        switch (position) {
                            case 0:
                                gotoMarket(mActivity, null);
                                break;
                            case 1:
                                BLCommonUtils.gotoCordovaActivity(mActivity, BLApiUrls.BL_SUPPORT_FEEDBACK);
                                break;

                            default:
                                break;
                        }
                    }
                });
    }

    private void gotoMarket(Context context, String marketPkg) {
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(marketPkg)) {
                intent.setPackage(marketPkg);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            BLCommonUtils.toastShow(context, R.string.err_dont_have_market_app);
            e.printStackTrace();
        }
    }


    public void popSelectMarketDialog(final Context context) {

        ArrayList<String> arrays = getInstallAppMarkets(context);
        final ArrayList<BLAppInfo> appinfos = getFilterInstallMarkets(context, arrays);
        // The filter never returns null, so in practice only an empty list leads to the toast.
        if (appinfos == null || appinfos.isEmpty()) {
            BLCommonUtils.toastShow(context, R.string.err_dont_have_market_app);
            return;
        }

        // With exactly one installed market, no dialog is shown.
        if (appinfos.size() == 1) {
            gotoMarket(context, appinfos.get(0).getPackageName());

        } else {
            BLCustomAlert.showAlert(context, R.layout.bl_list_btn_alert_layout, new BLCustomAlert.InflatCallback() {
                @Override
                public void onInflat(View v, final Dialog dlg) {
                    final ListView list2 = (ListView) v.findViewById(R.id.dialog_list);
                    // Each row shows the market's label and icon, in the order the filter produced
                    // them.
                    list2.setAdapter(new CommonAdapter<BLAppInfo>(context, appinfos, R.layout.market_item_layout) {
                        @Override
                        public void convert(ViewHolder helper, BLAppInfo item) {
                            helper.setText(R.id.popup_text, item.getAppName());
                            helper.setImageDrawable(R.id.ico_info, item.getAppIcon());
                        }
                    });
                    list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            // Row positions index appinfos directly.
                            gotoMarket(context, appinfos.get(position).getPackageName());
                            dlg.dismiss();
                            list2.requestFocus();
                        }
                    });
                    // This layout is shared, so the message view is hidden and the title is filled
                    // in and shown.
                    TextView msg = (TextView) v.findViewById(R.id.dialog_msg);
                    msg.setVisibility(View.GONE);
                    TextView title = (TextView) v.findViewById(R.id.dialog_title);
                    title.setText(R.string.tip_seletct_market);
                    title.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Returns the packages of activities in the app-market category, then the fixed packages not
     * already among them. For example, found [X, com.xiaomi.market] gives X, com.xiaomi.market and
     * the other six fixed names. A null context gives an empty list, and finding no such activity
     * gives the fixed list alone.
     */
    private ArrayList<String> getInstallAppMarkets(Context context) {
        ArrayList<String> marketUrls = new ArrayList<String>();
        marketUrls.add("com.xiaomi.market");
        marketUrls.add("com.qihoo.appstore");
        marketUrls.add("com.wandoujia.phoenix2");
        marketUrls.add("com.tencent.android.qqdownloader");
        marketUrls.add("com.taobao.appcenter");
        marketUrls.add("com.hiapk.marketpho");
        marketUrls.add("cn.goapk.market");

        ArrayList<String> appMarkets = new ArrayList<String>();

        if (context == null) {
            return appMarkets;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MARKET);
        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> infos = pManager.queryIntentActivities(intent, 0);
        if (infos == null || infos.size() == 0) {
            return marketUrls;
        }
        int count = infos.size();
        for (int i = 0; i < count; i++) {
            String packageName = "";
            try {
                packageName = infos.get(i).activityInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(packageName)) {
                appMarkets.add(packageName);
            }
            // Logs the list built so far on every pass of the loop.
            Log.i(TAG, "getInstallAppMarkets: " + JSON.toJSONString(appMarkets, true));
        }
        // Removing the found names first keeps the appended fixed names from repeating them.
        marketUrls.removeAll(appMarkets);
        appMarkets.addAll(marketUrls);
        return appMarkets;
    }

    /**
     * Keeps the order of arrays and drops names that are not installed. Each name is matched
     * against every installed package, and the first match becomes a BLAppInfo carrying its label,
     * icon and version.
     */
    private ArrayList<BLAppInfo> getFilterInstallMarkets(Context context, ArrayList<String> arrays) {
        ArrayList<BLAppInfo> appMarkets = new ArrayList<BLAppInfo>();
        if (context == null || arrays == null || arrays.size() == 0) {
            return appMarkets;
        }
        PackageManager pManager = context.getPackageManager();
        List<PackageInfo> packInfoList = pManager.getInstalledPackages(0);
        int pksize = packInfoList.size();
        int asize = arrays.size();
        for (int i = 0; i < asize; i++) {
            for (int j = 0; j < pksize; j++) {
                String packageName = "";
                String cvt_packageName = arrays.get(i);
                PackageInfo packInfo = packInfoList.get(j);
                try {
                    packageName = packInfo.packageName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(packageName) && packageName.equals(cvt_packageName)) {
                    BLAppInfo appInfo = new BLAppInfo();
                    appInfo.setAppName(packInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                    appInfo.setAppIcon(packInfo.applicationInfo.loadIcon(context.getPackageManager()));
                    appInfo.setPackageName(packInfo.packageName);
                    appInfo.setVersionCode(packInfo.versionCode);
                    appInfo.setVersionName(packInfo.versionName);
                    appMarkets.add(appInfo);
                    Log.i(TAG, "getFilterInstallMarkets: " + appInfo.getAppName());
                    // Stops at the first matching package, so each requested name adds at most one
                    // entry.
                    break;
                }
            }
        }
        return appMarkets;
    }

}
