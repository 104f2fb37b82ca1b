/*
 * Lets the user pick values for a device's profile interfaces and forwards them to
 * DevCmdsTransferStationActivity as one linkage entry. onCreate reads the type, module and
 * component name from the intent. initDta then resolves the device, loads its profile and parses
 * the "intfs" description JSON. initView adds one row for each interface that passes meetCodition.
 * Tapping a row opens a bottom dialog of either enumerated values (format 1) or a stepped range
 * (format 2), and each pick is stored in mParamValue under its interface name. For type 0 the Save
 * button forwards the whole map; types 1 and 2 and three listed pids forward on every pick.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInftsValueInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLSceneParamValue;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备参数选择(执行条件、触发条件、监视条件)
 */
public class LinkDevParamSelectActivity extends  TitleActivity {

    /**
     * Rows built by addView are appended here, one per shown interface.
     */
    private LinearLayout    mContentView;
    private BLModuleInfo    mModuleInfo;
    private BLDeviceInfo    mBLDeviceInfo;
    /**
     * 0 gets a Save button and multi-value selection; 1 and 2 save on each pick, and this value
     * also chooses which direction selector the dialog shows.
     */
    private int             mType;
    private BLDevProfileInfo          mH5Profile;
    private String                    mComponentName;                          // 组件映射

    /**
     * The "intfs" object of the UI string file, keyed by interface name, each entry holding a
     * "name" and a "values" map. It stays null when the file is empty or fails to parse.
     */
    private JSONObject        mPofileItfsDesJsonObject;
    /**
     * Interface name to BLSceneParamValue; a new pick for the same interface overwrites the
     * earlier one. The whole map is sent as an intent extra.
     */
    private HashMap<String, Object> mParamValue = new HashMap<String, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_dev_param_select_layout);
        setBackWhiteVisible();

        mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        // initDta may call finish(), but the later calls still run; initView then shows no rows
        // because mH5Profile is null.
        initDta();
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mContentView = (LinearLayout)findViewById(R.id.table_content_layout);
    }

    private void setListener() {

        // Types 1 and 2 need no Save button because showParamVaueSelectAlert saves after every
        // pick.
        if (mType == 1 || mType == 2) {
            return;
        }

        setRightWhitTextBtnOnClickListener(getString(R.string.save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The Save button has no direction selector, so 0 is sent as the trigger value.
                saveSelectParams(0);
            }
        });
    }

    private void initDta() {

        // A non-empty sub-device id wins over the module's did when looking the device up in the
        // cache.
        String did = TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId();
        mBLDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);

        if (mBLDeviceInfo == null) {
            finish();
            return;
        }

        if (mBLDeviceInfo != null) {
            // The pid's local H5 folder must exist, or the screen closes with a toast.
            File localH5File = new File(BLStorageUtils.getH5Folder(mBLDeviceInfo.getPid()));
            if (!localH5File.exists()) {
                BLCommonUtils.toastShow(this, R.string.str_common_file_not_exits);
                finish();
                return;
            }
        }

        mH5Profile = BLProfileTools.queryProfileInfoByPid(mBLDeviceInfo.getPid());
        if (mH5Profile == null) {
            back();
            return;
        }
        String proifileJson = BLFileUtils.getStringByFile(BLStorageUtils.uiStringJSPath(mBLDeviceInfo.getPid()));
        if(mH5Profile!=null&&!TextUtils.isEmpty(proifileJson)){
            // Only the text from the first '{' to the last '}' is parsed, so anything around the
            // outermost braces is dropped.
            int start = proifileJson.indexOf("{");
            int last = proifileJson.lastIndexOf("}");
            String content = proifileJson.substring(start, last + 1);
            try{
                JSONObject suidJsonObject = new JSONObject(content);
                // On a parse error the field stays null, and initView then adds no rows.
                mPofileItfsDesJsonObject = suidJsonObject.getJSONObject("intfs");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }



    }

    private void initView() {

        setTitle(mModuleInfo.getName());

        if (mH5Profile != null) {
            // The format is decided once for the whole profile, not per interface.
            boolean isNew = isNewProfileFormat();

            // Only the first suid's interfaces are considered.
            List<String> itfsList = mH5Profile.getSuids().get(0).getIntfsList();
            for (String intfs : itfsList) {
                if (meetCodition(isNew, checkOutIftttValue(intfs), checkOutIftttAct(intfs))) {

                    // Missing descriptions end the whole loop, not just this interface.
                    if(mPofileItfsDesJsonObject==null){
                        return;
                    }
                    JSONObject suidIntfItems = mPofileItfsDesJsonObject.optJSONObject(intfs);
                    if(suidIntfItems!=null){
                        // initDevGroupView returns the same object it was given, possibly renamed,
                        // or null; either branch adds that same description.
                        JSONObject suidIntfItem = initDevGroupView(suidIntfItems);
                        if(suidIntfItem!=null){
                            addView(intfs, suidIntfItem);
                        }else{
                            addView(intfs, suidIntfItems);
                        }
                    }


                }
            }
        }
    }

    /**
     * 打组设备  使用虚拟设备更换名称
     * @param suidIntfItems
     */
    private JSONObject initDevGroupView(JSONObject suidIntfItems){
        // Renames happen in place in mPofileItfsDesJsonObject, so the log and getParamValueName
        // later read the group's virtual device name. The method returns null when the module has
        // no extend data or the group list is null.
        if(!TextUtils.isEmpty(mModuleInfo.getExtend())){
            List<BLInstantiationDevGroupInfo> instantiationDevGroupInfos =
                    BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
            if(instantiationDevGroupInfos!=null){
                for (BLInstantiationDevGroupInfo dev: instantiationDevGroupInfos) {
                    String name = dev.getVDevice().getName();
                    String devName = dev.getName();
                    if(suidIntfItems.optString("name").equals(devName)){
                        try {
                            suidIntfItems.put("name",name);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                return suidIntfItems;
            }


        }
        return null;

    }

    // 判断是否符合展现的条件
    private boolean meetCodition(boolean isNew, int ifttt, int act) {

        // Under the new format, bit 1 of ifttt admits an interface for type 0 and bit 0 admits it
        // for types 1 and 2; the old format tests the same bits of act. Example: ifttt 3 shows for
        // every type, 2 only for type 0, and 0 or -1 never.
        if (mType == 0 && (isNew && ifttt > 0 && (ifttt >> 1 & 1) == 1 || !isNew
                && (act >> 1 & 1) == 1)) {
            return true;
        }
        if ((mType == 1 || mType == 2)
                && (isNew && ifttt > 0 && (ifttt & 1) == 1 || !isNew && (act & 1) == 1)) {
            return true;
        }

        return false;
    }

    public boolean isNewProfileFormat() {

        // The profile counts as new when any interface has a value entry with ifttt of 0 or more.
        List<String> itfsList = mH5Profile.getSuids().get(0).getIntfsList();
        for (String intfs : itfsList) {
            if (checkOutIftttValue(intfs) >= 0) {
                return true;
            }
        }
        return false;
    }

    private int checkOutIftttValue(String intfs) {

        // Reads only the first value entry; -1 means the interface has no value entries.
        List<BLDevProfileInftsValueInfo> intfsValueList = mH5Profile.getSuids().get(0).getIntfValue(intfs);
        if (!intfsValueList.isEmpty()) {
            return intfsValueList.get(0).getIfttt();
        }
        return -1;
    }

    private int checkOutIftttAct(String intfs) {

        List<BLDevProfileInftsValueInfo> intfsValueList = mH5Profile.getSuids().get(0).getIntfValue(intfs);
        if (!intfsValueList.isEmpty()) {
            return intfsValueList.get(0).getAct();
        }
        return -1;
    }

    private List<Integer> checkOutIn(String intfs) {

        // The list starts with the format code (1 enum, 2 range) followed by its data; null means
        // there are no value entries.
        List<BLDevProfileInftsValueInfo> intfsValueList = mH5Profile.getSuids().get(0).getIntfValue(intfs);
        if (!intfsValueList.isEmpty()) {
            return intfsValueList.get(0).getIn();
        }
        return null;
    }

    private void addView(final String intfs, final JSONObject itfsObj) {

        // The row is tagged with the interface name so the click handler can read it back.
        View containerView = getLayoutInflater().inflate(R.layout.link_dev_param_item_select_layout, null);
        TextView name_tv = (TextView)containerView.findViewById(R.id.param_name_view);
        final TextView value_tv = (TextView)containerView.findViewById(R.id.param_value_view);

        final JSONObject valuesObj = itfsObj.optJSONObject("values");
        final String title = itfsObj.optString("name");

        containerView.setTag(intfs);
        name_tv.setText(title);
        containerView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String tag = (String)v.getTag();
                showParamVaueSelectAlert(v, title, tag);
            }
        });

        // The row is inflated for every interface but attached only when it has "values" and a
        // format code below 3.
        if (valuesObj != null) {
            List<Integer> inList = checkOutIn(intfs);
            if (inList != null && !inList.isEmpty() && inList.get(0) < 3) { // 只显示类型小于3的参数

                mContentView.addView(containerView);

            }
        }

    }

    private void showParamVaueSelectAlert(final View container, final String title, final String intfs) {

        final TextView value_tv = (TextView)container.findViewById(R.id.param_value_view);

        // Rows without an in list open no dialog.
        final List<Integer> inList = checkOutIn(intfs);
        if (inList == null || inList.isEmpty()) {
            return;
        }

        // A row exists only when this description was present, so itfsObj is expected to be
        // non-null here.
        JSONObject itfsObj = mPofileItfsDesJsonObject.optJSONObject(intfs);
        final JSONObject valuesObj = itfsObj.optJSONObject("values");

        String[] items = null;
        ContinuityTypeInfo info = null;
        final int paramFormat = inList.get(0);
        // Format 1: entries after the code are raw values, and each label is "values"[raw].
        // Example: in [1, 0, 1] lists the labels for "0" and "1".
        if (paramFormat == 1) {
            items = new String[inList.size() - 1];
            for (int i = 1; i < inList.size(); i++) {
                int value = inList.get(i);
                items[i - 1] = valuesObj.optString(String.valueOf(value));
            }
        } else if (paramFormat == 2) {
            // Format 2 reads [2, min, max, step, multiple] by position.
            info = new ContinuityTypeInfo();
            info.min = inList.get(1);
            info.max = inList.get(2);
            info.step = inList.get(3);
            info.multiple = inList.get(4);
        }

        // Any other format code opens no dialog.
        if (items != null || info != null) {
            showAlert(title, paramFormat == 2, items != null ? items : info, new OnItemClikListener() {

                @Override
                public void clickItem(int index, int other) {

                    String name = null;
                    int vaule = 0;

                    if (paramFormat == 1) {
                        // index + 1 skips the format code at position 0.
                        vaule = inList.get(index + 1);
                        name = valuesObj.optString(String.valueOf(vaule));
                    } else if (paramFormat == 2) {

                        int min = inList.get(1);
                        int step = inList.get(3);
                        int multiple = inList.get(4);

                        // Example: min 160, step 5, multiple 10 and index 2 give a raw value of
                        // 170, shown as "17.0". The stored value stays the raw 170.
                        vaule = min + index * step;
                        if (multiple == 1) {
                            name = String.valueOf(vaule);
                        } else {
                            name = String.valueOf(vaule / (float)multiple);
                        }
                    }

                    BLLog.d("linkage", mPofileItfsDesJsonObject.optJSONObject(intfs).optString("name") + ":" + name + "->" + intfs
                            + ":" + vaule);

                    value_tv.setText(name);

                    // 这几类设备只保留一个参数
                    if(mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000")
                            ||mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000")
                            ||mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000")){
                        // Clearing before the put leaves only the latest pick in the map.
                        mParamValue.clear();
                    }

                    BLSceneParamValue positiveValue = new BLSceneParamValue();
                    positiveValue.setFormat(paramFormat);
                    positiveValue.setValue(vaule);
                    mParamValue.put(intfs, positiveValue);

                    // 执行条件、监视条件及上述设备点击即保存
                    if (mType == 1 || mType == 2||
                            mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000")
                            ||mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000")
                            ||mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000")) {
                        // other carries the dialog's direction tag: 0 or 1 from the trigger
                        // selector, 2 or 3 from the condition selector, or 4 for a non-range list.
                        saveSelectParams(other);
                    }

                }
            });
        }
    }

    private void saveSelectParams(int isUp) {

        // With nothing picked, the screen goes back without forwarding.
        if (mParamValue.isEmpty()) {
            back();
            return;
        }

        // The result is passed on by starting a new activity, not by setResult.
        Intent intent = new Intent();

        String name = getParamValueName();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_SENSOR_TRIGGER", isUp); // 传感器是判断大于还是小于
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.putExtra("INTENT_TYPE", mType);

        intent.setClass(this, DevCmdsTransferStationActivity.class);
        startActivity(intent);

    }

    private String getParamValueName() {

        // Builds "name:value " for each entry in HashMap iteration order, which is not the order
        // the picks were made.
        StringBuffer sb = new StringBuffer();
        Set<Map.Entry<String, Object>> entrys = mParamValue.entrySet();
        for (Map.Entry<String, Object> m : entrys) {
            String intfs = m.getKey();
            Object value = m.getValue();

            String itfsName = null, valueName = null;

            JSONObject itfsObj = mPofileItfsDesJsonObject.optJSONObject(intfs);
            JSONObject valuesObj = itfsObj.optJSONObject("values");
            if (value instanceof BLSceneParamValue) {
                BLSceneParamValue paramValue = (BLSceneParamValue)value;
                Object nextValue = paramValue.getValue();
                // Range values are shown raw, not divided by multiple. Example: 170 with multiple
                // 10 shows "170".
                if (paramValue.getFormat() == 2) {
                    valueName = String.valueOf(nextValue);
                } else {
                    valueName = valuesObj.optString(String.valueOf(nextValue));
                }
            } else {
                valueName = valuesObj.optString(String.valueOf(value));
            }

            itfsName = itfsObj.optString("name");

            // If the label lookup comes back empty, String.valueOf of the map value is shown
            // instead.
            sb.append(itfsName).append(":").append(TextUtils.isEmpty(valueName) ? String.valueOf(value) : valueName)
                    .append(" ");
        }
        return sb.toString();
    }

    /**
     * index is the list position picked; other is the direction tag read from the dialog.
     */
    private interface OnItemClikListener {
        void clickItem(int index, int other);
    }

    /**
     * A format 2 range: values run min, min + step, … up to max and are shown divided by multiple.
     */
    private class ContinuityTypeInfo {
        public int min;
        public int max;
        public int step;
        public int multiple;
    }

    private Dialog showAlert(String title, final boolean isContinutity, Object items, final OnItemClikListener alertDo) {

        final Dialog dlg = new Dialog(this, R.style.MMTheme_DataSheet);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.alert_dev_param_value_select_layout, null);
        layout.setMinimumWidth(10000);

        final ListView listview = (ListView)layout.findViewById(R.id.content_list);
        TextView titleView = (TextView)layout.findViewById(R.id.title_view);

        final LinearLayout triggerView = (LinearLayout)layout.findViewById(R.id.trigger_view);
        final Button triggerUpView = (Button)layout.findViewById(R.id.trigger_up_view);
        final Button triggerDownView = (Button)layout.findViewById(R.id.trigger_down_view);

        final LinearLayout conditionLayout = (LinearLayout)layout.findViewById(R.id.condition_layout);
        final Button conditionBigLayout = (Button)layout.findViewById(R.id.condition_big_view);
        final Button conditionLatterLayout = (Button)layout.findViewById(R.id.condition_small_view);

        // The condition selector shows only for type 2 ranges and the trigger selector only for
        // type 1 ranges.
        conditionLayout.setVisibility(mType == 2 && isContinutity ? View.VISIBLE : View.GONE);
        triggerView.setVisibility(mType == 1 && isContinutity ? View.VISIBLE : View.GONE);

        titleView.setText(title);
        // The tags hold the chosen direction. The trigger defaults to 0 (up) and the condition to
        // 2 (big), and both are 4 for a non-range list; the buttons below switch them to 1 (down)
        // or 3 (small).
        triggerView.setTag(isContinutity ? 0 : 4);
        conditionLayout.setTag(isContinutity ? 2 : 4);

        conditionBigLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                conditionLayout.setTag(2);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        conditionLatterLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                conditionLayout.setTag(3);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });

        triggerUpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                triggerView.setTag(0);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_blue_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        triggerDownView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {
                triggerView.setTag(1);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_black_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });

        AlertAdapter adapter = new AlertAdapter(this, items);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // Type 2 reads the condition tag and every other type reads the trigger tag, so
                // type 0 gets 0 or 4 even with the trigger selector hidden.
                int other = 0;
                if (mType == 2) {
                    other = (Integer)conditionLayout.getTag();
                } else {
                    other = (Integer)triggerView.getTag();
                }
                // The callback runs before the dismiss, so it sees the tags as the user left them.
                alertDo.clickItem(index, other);
                dlg.dismiss();
                listview.requestFocus();
            }
        });

        TextView cancel = (TextView)layout.findViewById(R.id.cancel_text);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.setCanceledOnTouchOutside(true);

        dlg.setContentView(layout);
        dlg.show();

        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        lp.y = -1000;
        // The String[] cast is reached only when items is not a range. Ranges and lists of more
        // than four entries get a fixed 300dp height; shorter lists keep the layout's height.
        if (items instanceof ContinuityTypeInfo || ((String[])items).length > 4) {
            lp.height = BLCommonUtils.dip2px(this, 300);
        }

        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        return dlg;
    }

    private class AlertAdapter extends BaseAdapter {

        private String[] items;
        private ContinuityTypeInfo continuityTypeInfo;
        private int count;

        public AlertAdapter(Context context, Object items) {
            if (items instanceof ContinuityTypeInfo) {
                this.continuityTypeInfo = (ContinuityTypeInfo)items;
                // Example: min 16, max 30, step 2 give 8 rows, 16 to 30. A step of 0 throws
                // ArithmeticException.
                this.count = (continuityTypeInfo.max - continuityTypeInfo.min) / continuityTypeInfo.step + 1;
            } else {
                this.items = (String[])items;
                this.count = this.items.length;
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public String getItem(int position) {
            if (items != null) {
                return items[position];
            }

            if (continuityTypeInfo != null) {
                if (continuityTypeInfo.multiple == 1) {
                    // Uses the same formula as the click handler, so the row label matches the
                    // value that gets stored.
                    return String.valueOf(continuityTypeInfo.min + position * continuityTypeInfo.step);
                } else {
                    return String
                            .valueOf((float)(continuityTypeInfo.min + position * continuityTypeInfo.step) / continuityTypeInfo.multiple);
                }

            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row's ViewHolder so only new rows are inflated.
            ViewHolder holderView = null;
            View view = convertView;
            if (null == convertView) {
                holderView = new ViewHolder();
                view = View.inflate(LinkDevParamSelectActivity.this, R.layout.bl_dialog_listview_item_layout, null);
                holderView.text = (TextView)view.findViewById(R.id.popup_text);
                view.setTag(holderView);
            } else {
                holderView = (ViewHolder)view.getTag();
            }
            holderView.text.setText(getItem(position));
            return view;
        }

        class ViewHolder {
            TextView text;
        }

    }
}
