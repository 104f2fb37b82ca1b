/*
 * Downloads every code of the air conditioner brand's tree that was not already offered, then
 * hands them to RMNewCloudAcMatchActivity in rest mode. If nothing is left, it opens
 * RMCloudAcMatchFailActivity instead. A single background task does the work, and this screen
 * finishes itself after starting either of the next screens.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;

/**
 * Matching an air conditioner's codes after the offered (hot) ones did not work: the codes of the
 * brand's tree (INTENT_DATA) not tried yet (INTENT_ARRAY_REF holds the tried ids) are downloaded
 * and handed to RMNewCloudAcMatchActivity in its rest mode, with the brand, RM and icon; with none
 * left, RMCloudAcMatchFailActivity, as the match screen's own end does.
 */
public class RmCloudAcMatchActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_code_match_tree_title);
        TextView view = new TextView(this);
        view.setText(R.string.str_common_loading);
        setContentView(view);
        new DownloadRestTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private class DownloadRestTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<String> mUrls = new ArrayList<String>();
        private final ArrayList<String> mIds = new ArrayList<String>();

        @Override
        protected Void doInBackground(Void... params) {
            RmIrTreeResult tree = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
            // Ids already offered in the hot round; when absent, no id is excluded.
            List<String> tried = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
            // With no tree nothing is downloaded, which leads to the failure screen.
            if (tree == null || tree.getRespbody() == null) {
                return null;
            }
            // The candidate order is hot codes, then nobyte codes, then the match tree's code
            // list.
            List<String> rest = new ArrayList<String>(tree.getRespbody().getHotircode().getIrcodeid());
            if (tree.getRespbody().getNobyteircode() != null) {
                rest.addAll(tree.getRespbody().getNobyteircode().getIrcodeid());
            }
            if (tree.getRespbody().getMatchtree() != null) {
                rest.addAll(tree.getRespbody().getMatchtree().getCodeList());
            }
            BLIRServicePresenter presenter = new BLIRServicePresenter(RmCloudAcMatchActivity.this);
            for (String id : rest) {
                // Skips tried ids and ids already downloaded in this run. Unlike the hot round
                // there is no cap, so every remaining code is downloaded.
                if ((tried == null || !tried.contains(id)) && !mIds.contains(id)) {
                    String url = presenter.downloadCodeLibrary(id);
                    // A failed download is left out, and its id is not recorded either.
                    if (url != null) {
                        mUrls.add(url);
                        mIds.add(id);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
            if (mUrls.isEmpty()) {
                // The failure screen gets the title shown in place of its default, along with the
                // RM and icon.
                intent.putExtra("INTENT_TYPE", 1);
                intent.putExtra("INTENT_TITLE", getString(R.string.str_rm_ac_one_code_match_title));
                intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                intent.setClass(RmCloudAcMatchActivity.this, RMCloudAcMatchFailActivity.class);
            } else {
                // All incoming extras (tree, brand, RM, icon) are copied first. Then the type and
                // both arrays are overwritten, so INTENT_ARRAY_REF now holds only this batch's
                // ids.
                intent.putExtras(getIntent());
                intent.putExtra("INTENT_TYPE", RMNewCloudAcMatchActivity.MODE_REST);
                intent.putStringArrayListExtra("INTENT_ARRAY", mUrls);
                intent.putStringArrayListExtra("INTENT_ARRAY_REF", mIds);
                intent.setClass(RmCloudAcMatchActivity.this, RMNewCloudAcMatchActivity.class);
            }
            startActivity(intent);
            // Finishing removes this loading screen, so Back does not return to it.
            finish();
        }
    }
}
