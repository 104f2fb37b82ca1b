package cn.com.broadlink.econtrol.plus.activity.a1;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * The air sensor's rule: the condition its callers pass (INTENT_OBJECT, with the sensor type,
 * trigger and value just chosen). Plain form: its title and that condition as text.
 */
public class A1AddIFTTTActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_a1_add_ifttt);
        A1IFTTT ifttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");
        TextView view = new TextView(this);
        if (ifttt != null) {
            view.setText(getString(R.string.str_a1_ifttt_condition, ifttt.eairSensorType, ifttt.eairTrigger,
                    ifttt.eairSensorValueInteger));
        }
        setContentView(view);
    }
}
