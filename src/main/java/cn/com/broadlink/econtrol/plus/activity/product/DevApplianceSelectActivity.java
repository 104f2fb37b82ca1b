package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;

/**
 * Choosing the appliance behind a device's parameter group (INTENT_DATA, with INTENT_ROOM). Plain
 * form: the appliance it was opened with; tapping it hands that appliance back as INTENT_DATA.
 */
public class DevApplianceSelectActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_select_device_applliance);
        final BLInstantiationDevGroupInfo info = getIntent().getParcelableExtra("INTENT_DATA");
        TextView view = new TextView(this);
        view.setText(info != null && info.getVDevice() != null ? info.getVDevice().getName() : "");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("INTENT_DATA", info);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(view);
    }
}
