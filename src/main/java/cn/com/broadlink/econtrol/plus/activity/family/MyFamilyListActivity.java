/*
 * Keeps two parallel lists: mFamilyList holds the family records and the adapter holds their names
 * at the same positions, so a tapped row index picks the matching record. Both are rebuilt from
 * the family manager in onResume and after a family is created. Opening a family stores it as the
 * user's shown family, starts the home page with its id and closes this screen. Creating asks for
 * a name in an edit dialog and runs CreateFamilyTask with it.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's families. A tap opens that family on the home page; the button below the list
 * creates a new family.
 */
public class MyFamilyListActivity extends TitleActivity {

    /**
     * Same order and size as the adapter's names; refreshList keeps them in step by clearing and
     * filling both together.
     */
    private final List<BLFamilyInfo> mFamilyList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_my_families);
        setBackWhiteVisible();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFamily(mFamilyList.get(position).getFamilyId());
            }
        });
        // A height of 0 with weight 1 lets the list take the space left above the create button.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button createButton = new Button(this);
        createButton.setText(R.string.screens_create_family);
        createButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                askFamilyName();
            }
        });
        layout.addView(createButton);

        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume so families added or changed on other screens appear when the
        // user returns.
        refreshList();
    }

    private void refreshList() {
        mFamilyList.clear();
        mAdapter.clear();
        // Without a family manager the list stays empty.
        if (mApplication.mBLFamilyManager != null) {
            mFamilyList.addAll(mApplication.mBLFamilyManager.getFamilyList());
        }
        for (BLFamilyInfo familyInfo : mFamilyList) {
            mAdapter.add(familyInfo.getName());
        }
        mAdapter.notifyDataSetChanged();
    }

    private void openFamily(String familyId) {
        // Saves the choice for the current user before the home page starts.
        AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), familyId, null);
        Intent intent = new Intent(this, HomePageActivity.class);
        intent.putExtra("INTENT_FAMILY_ID", familyId);
        startActivity(intent);
        // Finishing removes this list from the back stack.
        finish();
    }

    private void askFamilyName() {
        BLAlert.showEditDilog(this, getString(R.string.screens_create_family), null,
                getString(R.string.screens_default_family_name), getString(R.string.screens_family_name),
                getString(R.string.screens_ok), getString(R.string.screens_cancel),
                new BLAlert.BLEditDialogOnClickListener() {
                    @Override
                    public void onClink(String text) {
                        // An empty name is refused with a toast and no task runs.
                        if (TextUtils.isEmpty(text)) {
                            BLCommonUtils.toastShow(MyFamilyListActivity.this, R.string.screens_family_name_empty);
                        } else {
                            new CreateFamilyTask(MyFamilyListActivity.this, text) {
                                @Override
                                protected void onCreated() {
                                    // Runs only on success while the screen is not finishing, and
                                    // reloads the list so the new family appears.
                                    refreshList();
                                }
                            }.execute();
                        }
                    }
                });
    }
}
