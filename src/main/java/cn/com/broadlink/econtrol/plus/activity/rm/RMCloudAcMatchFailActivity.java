package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * No offered air conditioner code worked: the title its callers pass (INTENT_TITLE, with the RM,
 * icon and type). Plain form: that title and a line saying no code matched.
 */
public class RMCloudAcMatchFailActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        String title = getIntent().getStringExtra("INTENT_TITLE");
        setTitle(title != null ? title : getString(R.string.str_rm_code_match_fail));
        TextView view = new TextView(this);
        view.setText(R.string.str_rm_code_match_fail);
        setContentView(view);
    }
}
