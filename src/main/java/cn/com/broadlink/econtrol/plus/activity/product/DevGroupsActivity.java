package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;

import java.util.List;

/**
 * The parameter groups of a device with several (plain form): their names (INTENT_ARRAY), one a
 * line, under the device (INTENT_DEVICE, with INTENT_MODULE and INTENT_ROOM). Its caller reads
 * no result.
 */
public class DevGroupsActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_select_device_applliance);
        List<BLDevParamsGroupInfo> groups = (List<BLDevParamsGroupInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        StringBuilder text = new StringBuilder();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            text.append(i == 0 ? "" : "\n").append(groups.get(i).getName());
        }
        TextView view = new TextView(this);
        int padding = BLCommonUtils.dip2px(this, 16);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        setContentView(view);
    }
}
