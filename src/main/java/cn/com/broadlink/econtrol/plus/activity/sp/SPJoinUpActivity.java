package cn.com.broadlink.econtrol.plus.activity.sp;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Setting up a new smart plug: the device, the room and the product its callers pass. Plain form: its title and those extras as text.
 */
public class SPJoinUpActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_sp_join_up);
        BLDNADevice device = getIntent().getParcelableExtra("INTENT_DEVICE");
        BLRoomInfo room = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        ProductInfoResult.ProductDninfo product = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        StringBuilder text = new StringBuilder();
        text.append(product != null ? product.getModel() : "").append('\n');
        text.append(device != null ? device.getName() : "").append('\n');
        text.append(room != null ? room.getName() : "").append('\n');
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
