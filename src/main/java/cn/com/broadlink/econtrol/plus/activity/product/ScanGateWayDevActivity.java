package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;

/**
 * Finding a wired gateway on the local network: the product and the room its callers pass. Plain form: its title and those extras as text.
 */
public class ScanGateWayDevActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_scan_gateway);
        ProductInfoResult.ProductDninfo product = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        BLRoomInfo room = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        StringBuilder text = new StringBuilder();
        text.append(product != null ? product.getModel() : "").append('\n');
        text.append(room != null ? room.getName() : "").append('\n');
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
