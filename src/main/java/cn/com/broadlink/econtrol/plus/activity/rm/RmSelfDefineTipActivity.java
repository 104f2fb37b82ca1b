package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Learning the keys of a custom RF appliance: the name its callers pass (with the RM, room, icon and type). Plain form: its title and those extras as text.
 */
public class RmSelfDefineTipActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_self_define_tip);
        StringBuilder text = new StringBuilder();
        String name = getIntent().getStringExtra("INTENT_NAME");
        text.append(name != null ? name : "");
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
