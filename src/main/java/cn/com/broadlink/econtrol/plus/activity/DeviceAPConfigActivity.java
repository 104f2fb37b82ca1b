package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;

import cn.com.broadlink.econtrol.plus.R;

/**
 * Configuration of a device through its own hotspot. The first commit only names it (the camera
 * set-up hands its class name to the failed-configuration help page); plain form: its title.
 */
public class DeviceAPConfigActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_device_ap_config);
    }
}
