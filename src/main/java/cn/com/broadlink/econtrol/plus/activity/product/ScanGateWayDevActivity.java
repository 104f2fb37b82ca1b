/*
 * Polls the application's device manager on a background task for locally found devices whose pid
 * matches the product's, and moves to the device list screen as soon as any appear. search()
 * starts each round; it resets the hint and hides the retry button, so a new round can only be
 * started after the previous one ended with nothing found. The task's result drives the rest. An
 * empty list brings the retry button back, while a non-empty one is passed on with the room and
 * product and this screen finishes.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;

/**
 * Finds a wired gateway of the product (INTENT_OBJECT) on the phone's network: the devices the
 * probe reported lately (BLDeviceManager.getLoaclWifiDeviceList) are read for a few seconds, as
 * long as one probe takes. Those of the product go on, with the room (INTENT_ROOM), to
 * DeviceConfigDevListActivity as ConfigHelper.toConfigLocalVirtualDev hands them, whose Add
 * configures one; none is said here, and Try again searches again.
 */
public class ScanGateWayDevActivity extends TitleActivity {

    /**
     * Total wait and poll interval in milliseconds. Because the loop's bound is inclusive, the
     * list is read up to nine times (at 0, 500 … 4000), with a sleep after each empty read, so a
     * fruitless round lasts about 4.5 seconds.
     */
    private static final int SEARCH_MS = 4000, STEP_MS = 500;

    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo mRoomInfo;
    private TextView mHintView;
    private Button mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_scan_gateway);
        // Without a product no device can match, so the search runs its full time and reports
        // none.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        mHintView = new TextView(this);
        mHintView.setId(R.id.tv_hint);
        layout.addView(mHintView);
        mRetryButton = new Button(this);
        mRetryButton.setId(R.id.btn_retry);
        mRetryButton.setText(R.string.str_common_retry);
        mRetryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                search();
            }
        });
        layout.addView(mRetryButton);
        setContentView(layout);
        search();
    }

    private void search() {
        mHintView.setText(R.string.str_scan_gateway_searching);
        mRetryButton.setVisibility(View.GONE);
        // Runs on the application's shared executor instead of the serial one that plain execute()
        // would use.
        new SearchTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private class SearchTask extends AsyncTask<Void, Void, ArrayList<BLDNADevice>> {

        @Override
        protected ArrayList<BLDNADevice> doInBackground(Void... params) {
            ArrayList<BLDNADevice> found = new ArrayList<>();
            // Stops after the first read that yields a match, and all matches from that read are
            // returned together.
            for (int waited = 0; found.isEmpty() && waited <= SEARCH_MS; waited += STEP_MS) {
                for (BLDNADevice device : ((EControlApplication) getApplication()).mBLDeviceManager.getLoaclWifiDeviceList()) {
                    if (mProductinfo != null && mProductinfo.getPid().equals(device.getPid())) {
                        found.add(device);
                    }
                }
                if (found.isEmpty()) {
                    try {
                        Thread.sleep(STEP_MS);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early and returns what was collected, which
                        // is empty at this point because the sleep only happens after an empty
                        // read.
                        break;
                    }
                }
            }
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<BLDNADevice> devices) {
            // The result can arrive after the user has left; in that case there is no UI change
            // and no navigation.
            if (isFinishing()) {
                return;
            }
            if (devices.isEmpty()) {
                mHintView.setText(R.string.str_scan_gateway_none);
                mRetryButton.setVisibility(View.VISIBLE);
                return;
            }
            Intent intent = new Intent(ScanGateWayDevActivity.this, DeviceConfigDevListActivity.class);
            intent.putExtra("INTENT_ARRAY", devices);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            startActivity(intent);
            finish();
        }
    }
}
