/*
 * Builds an ordered list of candidate codes from the tree in INTENT_DATA, hot codes first and then
 * nobyte codes, each paired with its first key. The user sends the current code's key to the RM
 * through SendIrTask. "Yes" saves a ModuleRelationInfo as JSON and opens AddRmSubModuleActivity
 * with type 25, while "useless" moves mPosition to the next code. mIds and mKeys are parallel
 * lists indexed by mPosition, and showCode hides every button once the codes run out.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

/**
 * Matching a set-top box's codes: the provider its callers pass (INTENT_PROVIDER) and the code
 * tree with up to three fetched codes (INTENT_DATA, with the place, name, room, RM, icon and
 * brand). Each offered code's first key is sent to the RM; "works" names the remote
 * (AddRmSubModuleActivity) with the code's ModuleRelationInfo, "doesn't work" offers the next.
 */
public class RMNewStbMatchActivity extends TitleActivity {

    /**
     * Parallel to mKeys: code mIds[i] is tested by sending key mKeys[i].
     */
    private final List<String> mIds = new ArrayList<String>();

    private final List<RmTvCodeInfoResult.FunctionInfo> mKeys = new ArrayList<RmTvCodeInfoResult.FunctionInfo>();

    /**
     * Index of the code on offer. It only grows; once it reaches mIds.size(), no code is left.
     */
    private int mPosition;

    private TextView mHintView;

    private Button mKeyView;

    private LinearLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        RmIrTreeResult tree = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
        // Hot codes go in before nobyte codes, and offer skips repeated ids, so a code found in
        // both lists keeps its hot position.
        if (tree != null && tree.getRespbody() != null) {
            offer(tree.getRespbody().getHotircode());
            offer(tree.getRespbody().getNobyteircode());
        }
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mHintView = new TextView(this);
        mLayout.addView(mHintView);
        // The button text is filled in by showCode. A click sends the IR code of the key for the
        // current position.
        mKeyView = button(R.id.btn_pwr, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendIrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mKeys.get(mPosition).getCode());
            }
        });
        button(R.id.btn_match_positive, getString(R.string.str_common_yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModule();
            }
        });
        button(R.id.btn_match_negative, getString(R.string.str_rm_code_match_useless), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances first, then redraws. Past the end, showCode hides all three buttons, so
                // no handler can read past the list.
                mPosition++;
                showCode();
            }
        });
        setContentView(mLayout);
        // The first draw; with no usable codes it shows the failure text at once.
        showCode();
    }

    /** The codes of the list that were fetched, each with the first of its keys. */
    private void offer(RmIrTreeResult.IrCodeList list) {
        // A missing list or missing code map adds nothing.
        if (list == null || list.getCode() == null) {
            return;
        }
        for (String id : list.getIrcodeid()) {
            Object keys = list.getCode().get(id);
            // Only ids whose map entry is a non-empty List are offered, which skips codes that are
            // listed but have no fetched keys. The contains check keeps the ids unique across both
            // calls.
            if (keys instanceof List && !((List) keys).isEmpty() && !mIds.contains(id)) {
                mIds.add(id);
                mKeys.add((RmTvCodeInfoResult.FunctionInfo) ((List) keys).get(0));
            }
        }
    }

    /**
     * Children are added to mLayout in call order: child 0 is the hint, and children 1 to 3 are
     * the key, yes and useless buttons.
     */
    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        mLayout.addView(button);
        return button;
    }

    private void showCode() {
        RmStbProviderInfo provider = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        setTitle(provider != null ? provider.getProvidername() : getString(R.string.str_devices_set_top_box_brand));
        boolean left = mPosition < mIds.size();
        // Starts at 1 so the hint, child 0, stays visible when the buttons are hidden.
        for (int i = 1; i < mLayout.getChildCount(); i++) {
            mLayout.getChildAt(i).setVisibility(left ? View.VISIBLE : View.GONE);
        }
        if (left) {
            // Shows a 1-based position, so the second of five codes shows 2 and 5.
            mHintView.setText(getString(R.string.str_rm_code_match_title, mPosition + 1, mIds.size()));
            mKeyView.setText(mKeys.get(mPosition).getFunction());
        } else {
            mHintView.setText(R.string.str_rm_code_match_fail);
        }
    }

    private void saveModule() {
        RmStbProviderInfo provider = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        ProvinceInfo province = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        BLRmBrandInfo brand = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        ModuleRelationInfo info = new ModuleRelationInfo();
        // The IR id is stored as a long parsed from the id string of the accepted code.
        info.setIrid(Long.parseLong(mIds.get(mPosition)));
        if (brand != null) {
            info.setBrandid(brand.getBrandid());
        }
        if (provider != null) {
            info.setProviderid(provider.getProviderid());
        }
        if (province != null) {
            info.setProvinceid((int) province.getProvinceid());
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(info));
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        // The icon path received as INTENT_IMAGE_PATH is passed on under the key INTENT_ICON.
        intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
        intent.putExtra("INTENT_TYPE", 25);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    private class SendIrTask extends AsyncTask<String, Void, BLStdControlResult> {

        @Override
        protected BLStdControlResult doInBackground(String... code) {
            // The RM is read from the intent on each send; the key's code string is the task's
            // only argument.
            BLDeviceInfo rm = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
            return BLLetWrapperUtil.dnaCtrl(rm.getPid(), rm.getDid(), null, BLDevCtrDataUtils.rmIrControl(code[0]));
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            // A null result shows the network error; a failed result shows the device's own
            // message. Success shows nothing.
            if (result == null || !result.succeed()) {
                BLCommonUtils.toastShow(RMNewStbMatchActivity.this, result == null ? getString(R.string.str_err_network) : result.getMsg());
            }
        }
    }
}
