package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;

import java.util.List;

/**
 * Choosing the gateway a sub-device is added through: the product, the room and the gateways its callers pass. Plain form: its title and those extras as text.
 */
public class AddDeviceSelectActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_add_device_select);
        ProductInfoResult.ProductDninfo product = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        BLRoomInfo room = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        List<BLDeviceInfo> devices = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        StringBuilder text = new StringBuilder();
        text.append(product != null ? product.getModel() : "").append('\n');
        text.append(room != null ? room.getName() : "").append('\n');
        if (devices != null) {
            for (BLDeviceInfo device : devices) {
                text.append(device.getName()).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
