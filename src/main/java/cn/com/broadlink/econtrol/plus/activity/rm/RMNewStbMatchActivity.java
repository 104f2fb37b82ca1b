package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;

/**
 * Matching a set-top box's codes: the provider its callers pass (INTENT_PROVIDER) and the code
 * tree downloaded for it (INTENT_DATA, with the place, name, room, RM, icon and brand). Plain form:
 * its title, the provider's name and the ids of the codes offered first.
 */
public class RMNewStbMatchActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_devices_set_top_box_brand);
        RmStbProviderInfo provider = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        RmIrTreeResult tree = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
        StringBuilder text = new StringBuilder();
        if (provider != null) {
            text.append(provider.getProvidername());
        }
        if (tree != null && tree.getRespbody() != null && tree.getRespbody().getHotircode() != null) {
            text.append('\n').append(tree.getRespbody().getHotircode().getIrcodeid());
        }
        TextView view = new TextView(this);
        view.setText(text.toString());
        setContentView(view);
    }
}
