package cn.com.broadlink.econtrol.plus.activity.module;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Adding an appliance of an RM as a module: the name its callers pass (with the device, icon and type). Plain form: its title and those extras as text.
 */
public class AddRmSubModuleActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_add_rm_sub_module);
        StringBuilder text = new StringBuilder();
        String name = getIntent().getStringExtra("INTENT_NAME");
        text.append(name != null ? name : "");
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
