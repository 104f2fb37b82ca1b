package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;

/**
 * A custom remote of an RM (ConfigHelper: the RM, room, name, icon and type 20): says that its
 * keys are learned from the user's own remote, and Next goes on to naming it and choosing its room
 * (AddRmSubModuleActivity) with the same extras.
 */
public class RmSelfDefineTipActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_rm_self_define_tip);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView view = new TextView(this);
        view.setText(R.string.str_rm_self_define_tip_text);
        layout.addView(view);
        Button next = new Button(this);
        next.setId(R.id.btn_next);
        next.setText(R.string.str_common_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getIntent());
                intent.setClass(RmSelfDefineTipActivity.this, AddRmSubModuleActivity.class);
                startActivity(intent);
                finish();
            }
        });
        layout.addView(next);
        setContentView(layout);
    }
}
