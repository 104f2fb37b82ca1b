package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;

/**
 * A device page asks the user to authorize it to the device (extras INTENT_DEVICE, INTENT_MODEL
 * and the page's request INTENT_VALUE). Plain form: the device's name and the request as text, and
 * an authorize button that returns the SDK's ticket for the device as INTENT_VALUE (no result
 * when the device is offline or the user goes back).
 */
public class DeviceAuthActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.screens_device_auth);
        final BLDeviceInfo device = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        BLModuleInfo module = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        String name = module != null ? module.getName() : device != null ? device.getName() : "";
        text.setText(name + "\n" + getIntent().getStringExtra("INTENT_VALUE"));
        layout.addView(text);
        Button authorize = new Button(this);
        authorize.setText(R.string.screens_authorize);
        authorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the device call may wait on the network, so it runs off the UI thread
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        return device == null ? null : BLLet.Controller.deviceAuth(device.getDid());
                    }

                    @Override
                    protected void onPostExecute(String ticket) {
                        if (ticket != null) {
                            setResult(RESULT_OK, new Intent().putExtra("INTENT_VALUE", ticket));
                        }
                        finish();
                    }
                }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
        layout.addView(authorize);
        setContentView(layout);
    }
}
