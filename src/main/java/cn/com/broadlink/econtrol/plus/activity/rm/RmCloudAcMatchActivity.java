package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

/**
 * Matching an air conditioner's codes key by key, after the offered ones did not work: the code
 * addresses its callers pass (INTENT_ARRAY, with their ids, the brand, the RM and icon). Plain
 * form: its title and the number of codes handed on.
 */
public class RmCloudAcMatchActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_code_match_tree_title);
        ArrayList<String> urls = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        TextView view = new TextView(this);
        view.setText(getString(R.string.str_rm_code_count, urls != null ? urls.size() : 0));
        setContentView(view);
    }
}
