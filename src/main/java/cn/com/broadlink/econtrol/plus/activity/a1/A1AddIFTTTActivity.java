package cn.com.broadlink.econtrol.plus.activity.a1;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * The air sensor's rule: the condition its callers pass (INTENT_OBJECT, with the sensor type,
 * trigger and value just chosen). Plain form: its title and that condition by name.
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
            // Named as A1SetEnvironmentActivity names them: trigger 0 rises, 1 falls (swapped for
            // air quality, type 3); types 2 to 4 hold an index into their array.
            int[] arrays = {0, 0, R.array.light_array, R.array.air_array, R.array.voice_array};
            int type = ifttt.eairSensorType;
            int value = ifttt.eairSensorValueInteger;
            String shown = type == 0 ? value + getString(R.string.str_devices_celsius)
                    : type == 1 ? value + "%" : getResources().getStringArray(arrays[type])[value];
            boolean rises = (ifttt.eairTrigger == 0) != (type == 3);
            view.setText(getString(R.string.str_a1_ifttt_condition, getResources().getStringArray(R.array.eair_sensor_array)[type],
                    getString(rises ? R.string.str_main_up_to : R.string.str_main_down_to, shown)));
        }
        setContentView(view);
    }
}
