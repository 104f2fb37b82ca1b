/*
 * Edits one module's name on a screen built in code: a single-line field prefilled with the
 * current name, and a save button in the title bar. saveName sends a request with the new name to
 * BLModulePresenter. The local BLModuleInfo is renamed only after the service reports success; it
 * is then written to the database and the refresh flag is raised before the screen goes back.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;

/**
 * Renames the module of INTENT_MODEL: "save" sends the new name to the family service, stores the
 * module and closes; the "more" screen reads the module back from the database when it resumes.
 */
public class CommonModuleEditNameActivity extends TitleActivity {

    private EditText mNameView;

    /**
     * The module passed in INTENT_MODEL. Its name prefills the field, and it is the object renamed
     * and stored on success.
     */
    private BLModuleInfo mModuleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_common_name);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        int padding = BLCommonUtils.dip2px(this, 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        mNameView = new EditText(this);
        mNameView.setSingleLine(true);
        mNameView.setHint(R.string.str_common_name);
        mNameView.setText(mModuleInfo.getName());
        layout.addView(mNameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String name = mNameView.getText().toString().trim();
                // The name is trimmed first, so a blank or all-space name is rejected with a toast
                // and nothing is sent.
                if (TextUtils.isEmpty(name)) {
                    BLCommonUtils.toastShow(CommonModuleEditNameActivity.this, R.string.str_module_name_empty);
                    return;
                }
                saveName(name);
            }
        });
    }

    private void saveName(final String name) {
        final BLModuleInfo moduleInfo = mModuleInfo;
        // The new name is set only on the request object built from the module. The BLModuleInfo
        // itself gets the name in the success branch alone.
        ModuleInfo param = new ModuleInfo(moduleInfo);
        param.setName(name);
        new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper()).updateModuleInfo(param,
                new BLModuleModel.OnEditModuleListener() {
            @Override
            public void onResult(BaseResult result) {
                // A null result is treated as a network failure. A non-success result shows the
                // service's message. In both cases the screen stays open for another try.
                if (result == null) {
                    BLCommonUtils.toastShow(CommonModuleEditNameActivity.this, R.string.str_err_network);
                } else if (result.isSuccess()) {
                    moduleInfo.setName(name);
                    try {
                        // A database error here is only logged, and the screen still closes after
                        // the service has accepted the name.
                        new BLModuleInfoDao(getHelper()).createOrUpdate(moduleInfo);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The shared MEED_REFRESH_ROOM flag is raised after the database write, so a
                    // screen that checks it afterwards finds the stored name.
                    BLSettings.MEED_REFRESH_ROOM = true;
                    back();
                } else {
                    BLCommonUtils.toastShow(CommonModuleEditNameActivity.this, result.getMsg());
                }
            }

            // Family data updates need no action on this screen.
            @Override
            public void onFamilyDataUpdate() {
            }
        });
    }
}
