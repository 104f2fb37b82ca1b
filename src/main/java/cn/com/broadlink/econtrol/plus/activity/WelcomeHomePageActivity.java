/*
 * Builds its form in code rather than from a layout: a hint, a name field pre-filled with a
 * default family name, and a create button. The button hands the trimmed name to an anonymous
 * CreateFamilyTask. The task's background step first binds the application's family manager to the
 * signed-in user, then runs the task's own work. The task's onCreated hook then replaces this
 * screen with the home page.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CreateFamilyTask;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Shown to a signed-in user who has no family yet: the button creates the user's first family
 * and goes on to the home page (forwarding the {@code INTENT_URL} extra of a notification).
 */
public class WelcomeHomePageActivity extends TitleActivity {

    private EditText mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_welcome);

        // 16 dp is converted to pixels, so the padding keeps its size across screen densities.
        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView hintView = new TextView(this);
        hintView.setGravity(Gravity.CENTER);
        hintView.setText(R.string.screens_welcome_no_family);
        layout.addView(hintView);

        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        mNameView.setHint(R.string.screens_family_name);
        // The field starts with the default name, so a family can be created without typing; the
        // hint shows only once the field is cleared.
        mNameView.setText(R.string.screens_default_family_name);
        layout.addView(mNameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button createButton = new Button(this);
        createButton.setText(R.string.screens_create_family);
        createButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String name = mNameView.getText().toString().trim();
                // Because the name is trimmed first, a name of only spaces counts as empty: "  "
                // becomes "" and shows the toast instead of starting a task.
                if (TextUtils.isEmpty(name)) {
                    BLCommonUtils.toastShow(WelcomeHomePageActivity.this, R.string.screens_family_name_empty);
                } else {
                    createFamily(name);
                }
            }
        });
        layout.addView(createButton);

        setContentView(layout);
    }

    private void createFamily(String name) {
        new CreateFamilyTask(this, name) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The manager must be bound to this user before it stores the new family.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                return super.doInBackground(params);
            }

            @Override
            protected void onCreated() {
                Intent intent = new Intent(WelcomeHomePageActivity.this, HomePageActivity.class);
                String url = getIntent().getStringExtra("INTENT_URL");
                // The url is passed on only when present. Unlike the unlock screen, no
                // INTENT_ACTION extra is put on the home page's intent.
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("INTENT_URL", url);
                }
                startActivity(intent);
                // Finishing removes this screen, so it is not left under the home page.
                finish();
            }
        }.execute();
    }
}
