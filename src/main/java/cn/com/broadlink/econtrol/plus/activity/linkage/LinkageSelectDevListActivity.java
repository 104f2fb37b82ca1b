/*
 * Lists the current family's device modules, queried through DevLinkPresenter with the home page's
 * family id. The module records are kept in mModuleList at the same positions as their names in
 * the adapter. A tap passes the module and the type to the parameter picker, naming this class as
 * INTENT_ACTION. The picked value arrives as a new intent to this instance rather than as an
 * activity result, and onNewIntent turns it into a LinkageDevPropertyInfo, sets the result and
 * closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.DevLinkPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the device attribute of a linkage event (INTENT_TYPE 1) or condition (2): the family's
 * device modules are listed, the one tapped opens LinkDevParamSelectActivity, whose value comes
 * back here through DevCmdsTransferStationActivity (onNewIntent; single top in the manifest).
 * Returns INTENT_INDEX as it came and the attribute as INTENT_OBJECT.
 */
public class LinkageSelectDevListActivity extends TitleActivity {

    /**
     * Returned unchanged so the caller knows which row of its list the attribute belongs to; -1
     * when absent.
     */
    private int mIndex;
    /**
     * Defaults to 1 (event) when the extra is missing, and is passed on to the picker.
     */
    private int mType;
    /**
     * The attribute being edited, or null for a new one; only its keep time is carried into the
     * result.
     */
    private LinkageDevPropertyInfo mEditInfo;
    private DevLinkModel mDevLinkPresenter;
    private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setTitle(R.string.str_linkage_select_dev);
        mIndex = getIntent().getIntExtra("INTENT_INDEX", -1);
        mType = getIntent().getIntExtra("INTENT_TYPE", 1);
        mEditInfo = getIntent().getParcelableExtra("INTENT_OBJECT");

        ListView listView = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LinkageSelectDevListActivity.this, LinkDevParamSelectActivity.class);
                // Positions match because mModuleList and the adapter are filled from the same
                // list in the same order.
                intent.putExtra("INTENT_MODEL", mModuleList.get(position));
                intent.putExtra("INTENT_TYPE", mType);
                intent.putExtra("INTENT_ACTION", LinkageSelectDevListActivity.class.getName());
                startActivity(intent);
            }
        });
        setContentView(listView);

        mDevLinkPresenter = new DevLinkPresenter();
        // The list stays empty until onPostExecute delivers the modules; the last three arguments
        // are passed as null.
        mDevLinkPresenter.queryFamilyLinkDevList(new DevLinkQueryListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(List<BLModuleInfo> moduleList) {
                mModuleList.clear();
                mModuleList.addAll(moduleList);
                mAdapter.clear();
                for (BLModuleInfo module : moduleList) {
                    mAdapter.add(module.getName());
                }
            }
        }, getHelper(), HomePageActivity.mBlFamilyInfo.getFamilyId(), null, null, null);
    }

    /**
     * The picked value: the module's device (its sub-device id when it has one), the first
     * command's interface and value, and the direction the picker reports (INTENT_SENSOR_TRIGGER).
     * An edited attribute keeps its keep time.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BLModuleInfo module = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        ArrayList<BLStdData> dataList = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        // Any missing piece (no module, no data, or a first command without parameters) ignores
        // the intent and leaves the screen open.
        if (module == null || dataList == null || dataList.isEmpty() || dataList.get(0).getParams().isEmpty()) {
            return;
        }
        BLStdData data = dataList.get(0);
        LinkageDevPropertyInfo info = new LinkageDevPropertyInfo();
        // A module with a sub-device id refers to that sub-device; otherwise its device id is
        // used.
        info.setIdev_did(TextUtils.isEmpty(module.getSubDevId()) ? module.getDid() : module.getSubDevId());
        info.setDevname(module.getName());
        info.setIkey(data.getParams().get(0));
        // The first value of the first parameter of the first command.
        Object value = data.getVals().get(0).get(0).getVal();
        // Numbers are cut to int; anything else is parsed from its text, so a value of "25"
        // becomes 25, while non-numeric text throws NumberFormatException.
        info.setRef_value(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)));
        // Defaults to TREND_EQUAL when the picker sends no direction.
        info.setTrend_type(intent.getIntExtra("INTENT_SENSOR_TRIGGER", LinkageDevPropertyInfo.TREND_EQUAL));
        info.setName(intent.getStringExtra("INTENT_NAME"));
        if (mEditInfo != null) {
            info.setKeeptime(mEditInfo.getKeeptime());
        }

        Intent result = new Intent();
        result.putExtra("INTENT_INDEX", mIndex);
        result.putExtra("INTENT_OBJECT", info);
        setResult(RESULT_OK, result);
        // The result is set before closing, so the caller receives the index and the attribute.
        back();
    }
}
