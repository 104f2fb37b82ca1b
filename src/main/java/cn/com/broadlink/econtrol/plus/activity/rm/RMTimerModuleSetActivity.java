package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * A timer of an IR module. DevCmdsTransferStationActivity names it as a target that gets the
 * command name without the module name in front (INTENT_NAME, with INTENT_MODEL and INTENT_DATA);
 * no first-commit screen starts it. Plain form: its title and the command name it was handed.
 */
public class RMTimerModuleSetActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_timer_module_set);
        TextView view = new TextView(this);
        String name = getIntent().getStringExtra("INTENT_NAME");
        view.setText(name != null ? name : "");
        setContentView(view);
    }
}
