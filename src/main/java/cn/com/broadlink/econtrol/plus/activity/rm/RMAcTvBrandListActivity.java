/*
 * Lists the IR code cloud's brands for the type in INTENT_TYPE and routes the brand the user taps.
 * For an air conditioner (10) it downloads up to HOT_CODES code libraries and opens
 * RMNewCloudAcMatchActivity in hot mode. For a set-top box (25) it forwards to
 * RMStbBrandListActivity, and any other type only gets a toast. The static sLastExtras is shared
 * by every instance: an intent with INTENT_DEVICE replaces it, and an intent without one reuses
 * it. QueryBrandTask fills mBrandList and the adapter in the same order, so a tapped row's
 * position is also the brand's index.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListResult;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

/**
 * Choosing the brand of an IR appliance (ConfigHelper: the RM, room, name, icon and module type
 * 10 air conditioner, 25 set-top box, 24 TV or a custom category's) from the IR code cloud's brands
 * of that type. An air conditioner's brand: its hot code libraries (at most three) are downloaded
 * and matched on RMNewCloudAcMatchActivity; a set-top box's brand goes on to its provider list.
 * Opened with no extras (the match screen's give-up), it lists the air conditioner's brands for the
 * RM it last served.
 */
public class RMAcTvBrandListActivity extends TitleActivity {

    /** Hot codes offered first; RMNewCloudAcMatchActivity's rest mode numbers on from here. */
    static final int HOT_CODES = 3;

    /**
     * Static, so it lives as long as the process and is seen by every instance. It stays null
     * until some instance is opened with INTENT_DEVICE, and while it is null no brand query runs.
     */
    private static Bundle sLastExtras;

    /**
     * Kept parallel to mAdapter: row i shows the name of brand i. The click handler depends on
     * this to map a row back to its brand.
     */
    private final List<BLRmBrandInfo> mBrandList = new ArrayList<BLRmBrandInfo>();

    private TextView mHintView;

    private ArrayAdapter<String> mAdapter;

    /**
     * Cloud type id, used both for the brand query and for the routing in onBrandPicked.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_brand_list);
        // A fresh launch with an RM stores its extras. A launch without one restores the stored
        // extras and forces type 10, so a restored screen always lists air conditioner brands,
        // whatever type was stored.
        if (getIntent().hasExtra("INTENT_DEVICE")) {
            sLastExtras = getIntent().getExtras();
        } else if (sLastExtras != null) {
            getIntent().putExtras(sLastExtras);
            getIntent().putExtra("INTENT_TYPE", 10);
        }
        // Falls back to 10 when no type was given, for example when no extras were stored either.
        mType = getIntent().getIntExtra("INTENT_TYPE", 10);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mHintView = new TextView(this);
        layout.addView(mHintView);
        ListView listView = new ListView(this);
        listView.setId(R.id.brand_listview);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        layout.addView(listView);
        setContentView(layout);
        listView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid in mBrandList because the adapter rows were added from
                // this list in the same order.
                onBrandPicked(mBrandList.get(position));
            }
        });
        // With no stored extras, no RM is known, so only the hint is shown and the list stays
        // empty.
        if (sLastExtras == null) {
            mHintView.setText(R.string.str_rm_no_rm_chosen);
        } else {
            new QueryBrandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void onBrandPicked(BLRmBrandInfo brand) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CAT", brand);
        // The RM and icon are carried forward on every path, and INTENT_CAT carries the chosen
        // brand.
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.putExtra("INTENT_IMAGE_PATH", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
        if (mType == 10) {
            // For type 10 the download task starts the next screen itself, after its background
            // work finishes.
            new DownloadAcCodeTask(brand, intent).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else if (mType == 25) {
            // Only the set-top box path forwards the name and room; the air conditioner intent
            // does not carry them.
            intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
            intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
            intent.setClass(this, RMStbBrandListActivity.class);
            startActivity(intent);
        } else {
            // Reached for any type other than 10 or 25, for example 24 (TV).
            BLCommonUtils.toastShow(this, R.string.str_rm_no_code_match);
        }
    }

    private class QueryBrandTask extends AsyncTask<Void, Void, RmBrandListResult> {
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(RMAcTvBrandListActivity.this, R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected RmBrandListResult doInBackground(Void... params) {
            return new BLIRServicePresenter(RMAcTvBrandListActivity.this).getBrandList(mType);
        }

        @Override
        protected void onPostExecute(RmBrandListResult result) {
            mProgressDialog.dismiss();
            // A null result, a non-zero error or a null list shows the network hint and returns
            // before the clear, so any earlier list stays on screen.
            if (result == null || result.getError() != 0 || result.getBrandlist() == null) {
                mHintView.setText(R.string.str_err_network);
                return;
            }
            // Both lists are cleared and refilled in the same order to keep row i and brand i
            // aligned.
            mBrandList.clear();
            mBrandList.addAll(result.getBrandlist());
            mAdapter.clear();
            for (BLRmBrandInfo brand : mBrandList) {
                mAdapter.add(brand.getBrand());
            }
            // Passing null clears the hint when brands were found.
            mHintView.setText(mBrandList.isEmpty() ? getString(R.string.str_rm_no_brand) : null);
        }
    }

    /** The brand's code tree, then the libraries of its first hot codes. */
    private class DownloadAcCodeTask extends AsyncTask<Void, Void, Boolean> {
        private final BLRmBrandInfo mBrand;
        private final Intent mIntent;
        /**
         * Parallel to mIds: the URL at index i was downloaded from the code id at index i.
         */
        private final ArrayList<String> mUrls = new ArrayList<String>();
        private final ArrayList<String> mIds = new ArrayList<String>();
        private BLProgressDialog mProgressDialog;

        DownloadAcCodeTask(BLRmBrandInfo brand, Intent intent) {
            mBrand = brand;
            mIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(RMAcTvBrandListActivity.this, R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BLIRServicePresenter presenter = new BLIRServicePresenter(RMAcTvBrandListActivity.this);
            RmIrTreeResult tree = presenter.getIrCodeTree(mType, mBrand.getBrandid());
            // A missing tree, an error or an empty hot list returns false, which onPostExecute
            // reports as "brand has no code".
            if (tree == null || tree.getError() != 0 || tree.getRespbody() == null
                    || tree.getRespbody().getHotircode().getIrcodeid().isEmpty()) {
                return false;
            }
            // Hot ids are tried in order, failed downloads (null URL) are skipped, and the loop
            // stops after three successes. For example, with ids a, b, c, d, e where b fails, a, c
            // and d are kept and e is never downloaded.
            for (String id : tree.getRespbody().getHotircode().getIrcodeid()) {
                String url = presenter.downloadCodeLibrary(id);
                if (url != null) {
                    mUrls.add(url);
                    mIds.add(id);
                }
                if (mUrls.size() == HOT_CODES) {
                    break;
                }
            }
            // The tree is attached even when no download succeeded; in that case onPostExecute
            // does not start the next screen.
            mIntent.putExtra("INTENT_DATA", tree);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean treeFound) {
            mProgressDialog.dismiss();
            // Two separate failures: with no tree the toast says the brand has no code; with a
            // tree but no downloaded library it shows the download-fail hint.
            if (!treeFound || mUrls.isEmpty()) {
                BLCommonUtils.toastShow(RMAcTvBrandListActivity.this, treeFound ? R.string.str_rm_code_download_fail_hint : R.string.str_rm_brand_no_code);
                return;
            }
            mIntent.putExtra("INTENT_TYPE", RMNewCloudAcMatchActivity.MODE_HOT);
            mIntent.putStringArrayListExtra("INTENT_ARRAY", mUrls);
            // The ids that were offered go on as INTENT_ARRAY_REF; RmCloudAcMatchActivity later
            // skips them when it builds the rest of the codes.
            mIntent.putStringArrayListExtra("INTENT_ARRAY_REF", mIds);
            mIntent.setClass(RMAcTvBrandListActivity.this, RMNewCloudAcMatchActivity.class);
            startActivity(mIntent);
        }
    }
}
