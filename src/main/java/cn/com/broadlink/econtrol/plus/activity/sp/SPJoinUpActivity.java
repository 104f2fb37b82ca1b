/*
 * Confirms that a paired plug has joined the network by showing the model of the product passed as
 * INTENT_MODEL; Next hands on to module naming. The outgoing intent is a copy of the incoming one
 * with only its target class changed, so every extra this screen received reaches
 * AddModuleCommActivity unchanged.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * A smart plug that DeviceConfigTask has paired has joined the network: the product's model is
 * shown, and Next goes on to naming the module (AddModuleCommActivity) with the same device, room
 * and product (INTENT_DEVICE, INTENT_ROOM, INTENT_MODEL) that other products take there.
 */
public class SPJoinUpActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_sp_join_up);
        ProductInfoResult.ProductDninfo product = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        // A missing product extra gives null, and the message then shows an empty model.
        text.setText(getString(R.string.str_sp_joined, product != null ? product.getModel() : ""));
        layout.addView(text);
        Button next = new Button(this);
        next.setId(R.id.btn_next);
        next.setText(R.string.str_common_next);
        next.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Copying getIntent() carries all incoming extras and flags; setClass then changes
                // only the destination.
                Intent intent = new Intent(getIntent());
                intent.setClass(SPJoinUpActivity.this, AddModuleCommActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so going back from the naming
                // screen skips it.
                finish();
            }
        });
        layout.addView(next);
        setContentView(layout);
    }
}
