package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Contacting customer service; its callers pass nothing. Plain form: its title and those extras as text.
 */
public class ContactServiceActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_contact_service);
        StringBuilder text = new StringBuilder();
        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        setContentView(view);
    }
}
