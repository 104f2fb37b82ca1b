package cn.com.broadlink.econtrol.plus.activity.thrid;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * The third-party services (voice assistants, other platforms) the family can be linked to,
 * opened from the home page's "add" menu. No service can be linked in this build yet.
 */
public class ThridServiceListActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_third_services);
        setBackWhiteVisible();

        int padding = BLCommonUtils.dip2px(this, 16);
        TextView emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setText(R.string.screens_third_services_none);
        setContentView(emptyView);
    }
}
