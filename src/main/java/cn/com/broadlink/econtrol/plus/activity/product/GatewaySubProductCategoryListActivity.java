package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

/**
 * The kinds of parts that can be added to a gateway (extras INTENT_DEVICE: the gateway,
 * INTENT_TITLE, INTENT_CLASS: the screen that asked). Plain form: the title given and the
 * gateway's name as text.
 */
public class GatewaySubProductCategoryListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(getIntent().getStringExtra("INTENT_TITLE"));
        BLDeviceInfo gateway = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        TextView view = new TextView(this);
        view.setText(gateway != null ? gateway.getName() : "");
        setContentView(view);
    }
}
