package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The time of day picker of the linkage time screens, always on the 24-hour clock.
 */
public class BLTimerPicker extends TimePicker {

    public BLTimerPicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    public BLTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }
}
