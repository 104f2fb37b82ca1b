package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Choosing the brand of an IR appliance: the name its callers pass (with the RM, room, icon and type). Plain form: its title and those extras as text.
 */
public class RMAcTvBrandListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_brand_list);
        StringBuilder text = new StringBuilder();
        String name = getIntent().getStringExtra("INTENT_NAME");
        text.append(name != null ? name : "");
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
