/*
 * Edits one linkage rule driven by device attributes. The rule is either received from the intent
 * or created empty. Its characteristic JSON is parsed into mAttributeInfo, which holds the events,
 * the property conditions and the time conditions; its module id list holds the chosen scenes.
 * Child screens are opened with request codes 1 (events), 2 (property conditions), 8 (time
 * conditions) and 9 (scenes). Their results are merged in onActivityResult, which then refreshes
 * the matching list. Save checks the input and runs SaveLinkageTask, which builds the subscribe
 * list, writes the delay, name and JSON back into mLinkageInfo and submits it through the linkage
 * model.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.SceneAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionsInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageSubscribeDevBaseInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLTimerPickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddLinkageByAttrActivity extends TitleActivity {

    private BLLinkageModel mLinkageModel;
    private EditText       mNameView;
    private TextView       mTimeWeekView;
    private TextView       mDelayTimeView;
    private ImageButton    mEnableView;
    private ListView       mEventsListView;
    private ListView       mConditionListView;
    private ListView       mSceneListView;
    private ListView       mTimeListView;
    private Button         mAddEventBtn;
    private Button         mSetDelayBtn;
    private Button         mAddConditionBtn;
    private SceneAdapter   mSceneAdpater;
    /**
     * Scenes shown in the scene list: the entries of mSceneCacheList whose module id is in the
     * rule's module id list, kept in cache order.
     */
    private List<BLModuleInfo> mSceneList = new ArrayList<BLModuleInfo>();
    /**
     * All modules of the current family loaded from the database in initData. The scene list is
     * filtered from it whenever the selection changes.
     */
    private List<BLModuleInfo> mSceneCacheList = new ArrayList<BLModuleInfo>();

    /**
     * The rule being edited. Its fields are overwritten in SaveLinkageTask just before it is
     * submitted.
     */
    private LinkageInfo                mLinkageInfo;
    /**
     * Parsed form of the rule's characteristic JSON. It is serialized back into mLinkageInfo on
     * save, so every edit must land here to be kept.
     */
    private LinkageTriggerAttributeInfo mAttributeInfo;

    private EventAdapter mEventAdapter;

    /**
     * Rule delay split into hours and minutes for the picker. It is stored in the rule as
     * milliseconds and converted in both directions.
     */
    private int mDelayHour;
    private int mDelayMin;

    private BLFamilyInfo mFamilyInfo;

    private Button mSceneSelectBtn;

    /**
     * Request code for the scene picker. The other request codes (1, 2, 8) are written as literals
     * where the screens are started.
     */
    private final int CODE_SELECT_SCENE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_linkage_by_attr_layout);

        setTitle(R.string.str_characteristic_title);
        setBackWhiteVisible();
        
        // The family comes from a static field of HomePageActivity. initData and the save task
        // read that same static field directly.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mLinkageInfo = (LinkageInfo) getIntent().getParcelableExtra("INTENT_OBJECT");
        mLinkageModel = new BLLinkagePrensenter(this);

        // initData must run before initView, because initView reads mLinkageInfo and
        // mAttributeInfo, which only exist after initData has created or parsed them.
        initData();
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mNameView = (EditText) findViewById(R.id.et_name);
        mDelayTimeView = (TextView) findViewById(R.id.tv_delay);
        mTimeWeekView = (TextView) findViewById(R.id.tv_condition_time);
        mEnableView = (ImageButton) findViewById(R.id.btn_enable);
        mEventsListView = (ListView) findViewById(R.id.lv_event);
        mConditionListView = (ListView) findViewById(R.id.lv_condition);
        mSceneListView = (ListView) findViewById(R.id.lv_scene);
        mTimeListView = (ListView) findViewById(R.id.lv_condition_time);
        mSceneSelectBtn = (Button) findViewById(R.id.bt_add_scene);
        
        mAddEventBtn = (Button) findViewById(R.id.bt_addevent);
        mAddConditionBtn = (Button) findViewById(R.id.bt_addcondition);
        mSetDelayBtn = (Button) findViewById(R.id.bt_adddelay);
    }

    private void setListener() {
        mEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flips the enable flag between 1 and 0, then sets the switch icon from the new
                // state, so the icon always follows the stored value.
                mLinkageInfo.setEnable(mLinkageInfo.isLinkEnable() ? 0 : 1);
                mEnableView.setImageResource(mLinkageInfo.isLinkEnable()?R.drawable.switch_on:R.drawable.switch_off);
            }
        });
        
        
        mAddEventBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Index -1 with a null object asks the selector for a new entry. Type 1 marks it
                // as an event and also becomes the request code.
                toSeletLinkageDevActivity(-1, null, 1);
            }
        });
        
        mAddConditionBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showSelectConditionAlert();
            }
        });
        
        mSetDelayBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
               showDelayTimerAlert();
            }
        });
        
        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // Tapping a scene row toggles its module id in the rule's selection. The row stays
               // in mSceneList; only the selection passed to the adapter changes.
               if(mLinkageInfo.getModuleid().contains(mSceneList.get(position).getModuleId())) {
                   mLinkageInfo.getModuleid().remove(mSceneList.get(position).getModuleId());
               } else {
                   mLinkageInfo.getModuleid().add(mSceneList.get(position).getModuleId());
               }
               mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
            }
        });
        
        mSceneSelectBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(AddLinkageByAttrActivity.this, SceneSelectActivity.class);
                // Passes the current selection, so the picker opens with these scenes already
                // chosen.
                intent.putStringArrayListExtra("INTENT_DATA", (ArrayList<String>) mLinkageInfo.getModuleid());
                startActivityForResult(intent, CODE_SELECT_SCENE);
            }
        });
        
        mEventsListView.setOnItemClickListener(new OnSingleItemClickListener() {
            
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the selector on an existing event. Because the position travels as the
                // index, the result replaces the event at that position.
                toSeletLinkageDevActivity(position, mAttributeInfo.getEvents().get(position),1);
            }
        });
        mConditionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                toSeletLinkageDevActivity(position, mAttributeInfo.getConditionsinfo().getProperty().get(position),2);
            }
        });
        
        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                saveLinkageInfo();
            }
        });
        
        // Returning true consumes the long press, so the item click listener does not also open
        // the selector.
        mEventsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteEventsAlert(position);
                return true;
            }
        });
        
        mConditionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                deleteConditionAlert(position);
                return true;
            }
        });
    }
    
    /**
     * Removes an event only after the user confirms. The EventAdapter wraps this same list, so a
     * notify is enough to update the view.
     */
    private void deleteEventsAlert(final int position){
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener(){

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                mAttributeInfo.getEvents().remove(position);
                refreshEventView();
            }
        });
    }
    
    /**
     * Removes a property condition after confirmation. refreshConditionView rebuilds that list's
     * adapter from the data.
     */
    private void deleteConditionAlert(final int position){
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener(){

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                mAttributeInfo.getConditionsinfo().getProperty().remove(position);
                refreshConditionView();
            }
        });
    }
    
    /**
     * The checks run in order: a non-empty name, at least one scene, then at least one event.
     * Conditions and the delay are optional. Each failed check shows a toast and stops the save.
     */
    private void saveLinkageInfo() {
        String name = mNameView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(AddLinkageByAttrActivity.this, R.string.err_null_name);
            return;
        }

        if(mLinkageInfo.getModuleid().isEmpty()) {
            BLCommonUtils.toastShow(this, R.string.str_instance_scen);
            return;
        }
        
        if (mAttributeInfo == null || mAttributeInfo.getEvents().isEmpty()) {
            BLCommonUtils.toastShow(AddLinkageByAttrActivity.this, R.string.str_atleast_characteristic);
            return;
        }
        
        new SaveLinkageTask().execute(name);
    }

    /**
     * Offers two choices. Choice 0 opens the time condition editor with the current datetime list
     * under request code 8. Choice 1 opens the device selector for a new property condition (type
     * 2).
     */
    private void showSelectConditionAlert() {
        String[] itemValues = { getString(R.string.str_time),
                getString(R.string.str_characteristic) };
        BLListAlert.showAlert(this, getString(R.string.str_addtrigger), itemValues, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int pos) {
                switch (pos) {
                case 0:
                    Intent setIntent = new Intent(AddLinkageByAttrActivity.this, LinkageConditionTimeSetActivity.class);
                    setIntent.putParcelableArrayListExtra("INTENT_VALUE",  mAttributeInfo.getConditionsinfo().getDatetime());
                    startActivityForResult(setIntent, 8);
                    break;
                case 1:
                    toSeletLinkageDevActivity(-1, null,2);
                    break;
                }
            }
        });
    }
    
    /**
     * The type doubles as the request code, which lets onActivityResult tell events (1) from
     * property conditions (2). An index of -1 means the result is appended.
     */
    private void toSeletLinkageDevActivity(int index, LinkageDevPropertyInfo obj, int type){
        Intent intent = new Intent();
        intent.putExtra("INTENT_INDEX", index);
        intent.putExtra("INTENT_OBJECT", obj);
        intent.putExtra("INTENT_TYPE", type);
        intent.setClass(this, LinkageSelectDevListActivity.class);
        startActivityForResult(intent, type);
    }
    
    private void showDelayTimerAlert(){
        // The picker starts at the current delay. The seconds value passed in is 0 and the one
        // returned is ignored, since the delay keeps only hours and minutes.
        BLTimerPickerAlert.showAlert(this, mDelayHour, mDelayMin, 0,false, new BLTimerPickerAlert.OnSelectListener(){

            @Override
            public void onSure(int hour, int min, int second) {
                mDelayHour = hour;
                mDelayMin = min;
                initDelayView();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled child screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1||requestCode == 2) {
                int index = data.getIntExtra("INTENT_INDEX", -1);
                LinkageDevPropertyInfo selectObj = data.getParcelableExtra("INTENT_OBJECT");
                // A result without an object leaves both lists as they are.
                if(selectObj!=null) {
                    if(requestCode == 1){
                        // An index of 0 or more replaces that entry; for example, index 2 replaces
                        // the third event. An index of -1 appends the selection to the end.
                        if(index>=0) {
                            mAttributeInfo.getEvents().set(index, selectObj);
                        }else{
                            mAttributeInfo.getEvents().add(selectObj);
                        }
                        refreshEventView();
                    }else if(requestCode == 2){
                        if(index>=0) {
                            mAttributeInfo.getConditionsinfo().getProperty().set(index, selectObj);
                        }else{
                            mAttributeInfo.getConditionsinfo().getProperty().add(selectObj);
                        }
                        refreshConditionView();
                    }
                }
            }
            if(requestCode == 8){
                // The editor's list replaces the whole datetime list; entries are not merged.
                ArrayList<LinkageConditionTimeInfo> timesList = data.getParcelableArrayListExtra("INTENT_VALUE");
                mAttributeInfo.getConditionsinfo().setDatetime(timesList);
                refreshTimeView();
            }
            if(requestCode == CODE_SELECT_SCENE){
                // The scene list is rebuilt from the cache, in cache order, keeping only the
                // returned ids. An id missing from the cache is still saved in the rule but gets
                // no row.
                ArrayList<String> list  = data.getStringArrayListExtra("INTENT_VALUE");
                mSceneList.clear();
                for(BLModuleInfo moduleInfo:mSceneCacheList){
                    if(list.contains(moduleInfo.getModuleId())){
                        mSceneList.add(moduleInfo);
                    }
                }
                mSceneAdpater.notifyDataSetChanged(list);
                // Clear plus addAll replaces the contents but keeps the same list instance, which
                // the scene adapter and the picker intent read from.
                mLinkageInfo.getModuleid().clear();
                mLinkageInfo.getModuleid().addAll(list);
            }
        }
    }

    private void initData() {
        // With no rule in the intent, a new empty rule is edited, so everything below can assume
        // mLinkageInfo is set.
        if (mLinkageInfo == null) {
            mLinkageInfo = new LinkageInfo();
        }

        // The scene toggling and picker code call methods on this list directly, so it must exist.
        if(mLinkageInfo.getModuleid() == null) {
            mLinkageInfo.setModuleid(new ArrayList<String>());
        }
        
        // If the characteristic JSON is absent or cannot be parsed, editing starts from an empty
        // attribute object instead of failing.
        if (mLinkageInfo.getCharacteristicinfo() == null) {
            mAttributeInfo = new LinkageTriggerAttributeInfo();
        } else {
            try {
                mAttributeInfo = JSON.parseObject(mLinkageInfo.getCharacteristicinfo(),
                        LinkageTriggerAttributeInfo.class);
            } catch (Exception e) {
                mAttributeInfo = new LinkageTriggerAttributeInfo();
            }
        }
        
        // Condition code reaches into getConditionsinfo() without null checks, so an empty one is
        // created here.
        if(mAttributeInfo.getConditionsinfo() == null) {
            mAttributeInfo.setConditionsinfo(new LinkageConditionsInfo());
        }
        try {
            // Loads the family's modules (query argument 5) as the cache for scene choice. On
            // SQLException the trace is printed, and the cache keeps its empty initial list, so no
            // scene rows appear.
            mSceneCacheList =
                    new BLModuleInfoDao(getHelper()).queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo
                            .getFamilyId(), 5);
            List<String> modules = mLinkageInfo.getModuleid();
            if(modules != null&&!modules.isEmpty()) {
                for(BLModuleInfo moduleInfo : mSceneCacheList) {
                    if(modules.contains(moduleInfo.getModuleId())) {
                        mSceneList.add(moduleInfo);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        // The stored delay in milliseconds becomes total minutes, held in the variable named hour,
        // and is then split. For example, 5,400,000 ms gives 90 minutes, which is 1 hour and 30
        // minutes.
        int hour = mLinkageInfo.getDelay()/1000/60;
        mDelayHour = hour/60;
        mDelayMin = hour%60;
    }

    private void initView() {
        mNameView.setText(mLinkageInfo.getRulename());
        
        mSceneAdpater = new SceneAdapter(this, mSceneList);
        mSceneListView.setAdapter(mSceneAdpater);
        // Hands the selected module ids to the adapter so it can mark them.
        mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
        mEnableView.setImageResource(mLinkageInfo.isLinkEnable() ? R.drawable.switch_on:R.drawable.switch_off);
        // The adapter is built on the events list itself, so changes to mAttributeInfo.getEvents()
        // appear after a notify.
        mEventAdapter = new EventAdapter(this, mAttributeInfo.getEvents());
        mEventsListView.setAdapter(mEventAdapter);
        
        initDelayView();
        refreshEventView();
        refreshConditionView();
        refreshTimeView();
    }
    
    private void initDelayView(){
        // Fills the delay label's format string with the hours first, then the minutes.
        mDelayTimeView.setText(String.format(getString(R.string.str_delay_time), mDelayHour,mDelayMin));
    }
    
    private void refreshEventView(){
        mEventAdapter.notifyDataSetChanged();
    }
    
    /**
     * Builds a fresh string adapter from the current property conditions each time; a null list
     * shows an empty view.
     */
    private void refreshConditionView(){
        List<LinkageDevPropertyInfo> list = mAttributeInfo.getConditionsinfo().getProperty();
        ArrayList<String> actionContents = new ArrayList<String>();
        if(list!=null) {
            for (LinkageDevPropertyInfo commondInfo : list) {
                actionContents.add(commondInfo.getString(this,false));
            }
        }
        mConditionListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,actionContents));
    }
    
    /**
     * Only the first time condition is shown, both its weekdays and its valid periods. The view
     * is cleared when there are no time entries.
     */
    private void refreshTimeView(){
        if(mAttributeInfo.getConditionsinfo() != null) {
            List<LinkageConditionTimeInfo> timeInfos =  mAttributeInfo.getConditionsinfo().getDatetime();
            if(timeInfos != null &&timeInfos.size() >= 1) {
                LinkageConditionTimeInfo timeInfo = timeInfos.get(0);
                mTimeWeekView.setVisibility(View.VISIBLE);
                mTimeWeekView.setText(BLDateUtils.weeksDateString(this, timeInfo.getWeekdays()));
                mTimeListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,timeInfo.getValidperiod()));
            } else {
                mTimeWeekView.setText("");
                mTimeWeekView.setVisibility(View.GONE);
                mTimeListView.setAdapter(null);
            }
        }
       
    }

    /**
     * Shows each event with its keep time. The resource id 0 is never used, because getView
     * inflates its own row layout.
     */
    private class EventAdapter extends ArrayAdapter<LinkageDevPropertyInfo> {

        public EventAdapter(Context context, List<LinkageDevPropertyInfo> events) {
            super(context, 0, events);
        }

        @Override
        public View getView(final int position, View pView, ViewGroup parent) {
            ViewHolder mHolder;
            // A recycled row already holds its view references in the tag, so only new rows are
            // inflated.
            if (pView == null) {
                mHolder = new ViewHolder();
                pView = getLayoutInflater().inflate(R.layout.linkage_event_item_layout, null);
                mHolder.eventNameView = (TextView) pView.findViewById(R.id.tv_name);
                mHolder.keepTimeView = (TextView) pView.findViewById(R.id.keep_time);
                mHolder.keepTimeLayout = (RelativeLayout) pView.findViewById(R.id.keep_time_layout);
                pView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) pView.getTag();
            }
            mHolder.eventNameView.setText(getItem(position).getString(AddLinkageByAttrActivity.this));
            // The keep time is in milliseconds. At 60000 or more it shows truncated whole minutes,
            // so 90000 gives "1m". Below that it shows fractional seconds, so 1500 gives "1.5s".
            if(getItem(position).getKeeptime()>59999){
            	mHolder.keepTimeView.setText(String.valueOf(getItem(position).getKeeptime() / 60000)
                        + "m");
            } else {
            	mHolder.keepTimeView.setText(String.valueOf( (float) getItem(position).getKeeptime()
                        / 1000f)
                        + "s");
            }
            
            // The listener is attached again on every bind, so a recycled row opens the picker for
            // its current item.
            mHolder.keepTimeLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    selectDelayTimerAlert(getItem(position), EventAdapter.this);
                }
            });
            return pView;
        }
        
        private void selectDelayTimerAlert(final LinkageDevPropertyInfo info,final EventAdapter adAdapter){
            // The keep time is formatted as "HH:MM:SS" and split into the three picker start
            // values; for example, 90000 ms gives 00, 01 and 30.
            String[] delays = generateTime(info.getKeeptime()).split(":");
            BLTimerPickerAlert.showAlert(AddLinkageByAttrActivity.this, Integer.parseInt(delays[0]), Integer.parseInt(delays[1]),
            Integer.parseInt(delays[2]), true, new BLTimerPickerAlert.OnSelectListener() {
                @Override
                public void onSure(int hour, int min, int second) {
                    // Converts the picker's choice back to milliseconds; for example, 0 h, 1 min,
                    // 30 s gives 90000. The item is changed in place in the shared events list.
                    info.setKeeptime((hour*60*60+min*60+second)*1000);
                    adAdapter.notifyDataSetChanged();
                }
            });
        }

        private class ViewHolder {
            TextView eventNameView;
            TextView keepTimeView;
            RelativeLayout keepTimeLayout;
        }

    }

    /**
     * Converts milliseconds into zero-padded "HH:MM:SS". Leftover milliseconds are dropped, and
     * hours do not wrap at 24, so 90,000,000 ms gives "25:00:00".
     */
    public static String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**
     * Completes the rule off the main thread and submits it, showing a progress dialog until a
     * result arrives.
     */
    private class SaveLinkageTask extends AsyncTask<String, Void, LinkageAddResult> {

        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddLinkageByAttrActivity.this,null);
            progressDialog.show();
        }

        @Override
        protected LinkageAddResult doInBackground(String... params) {
            ArrayList<LinkageSubscribeDevBaseInfo> subscribeList = new ArrayList<LinkageSubscribeDevBaseInfo>();
            // Condition devices are added first, then event devices. A device missing from the
            // cache is skipped. When a device has a non-empty getPdid, that device is also looked
            // up and passed to insertDevInfo.
            for(LinkageDevPropertyInfo commondInfo:mAttributeInfo.getConditionsinfo().getProperty()){
                BLDeviceInfo device = mApplication.mBLDeviceManager.queryDeivceFromCache(commondInfo.getIdev_did());
                if(device!=null) {
                    if(!TextUtils.isEmpty(device.getPdid())){
                        BLDeviceInfo pdevice = mApplication.mBLDeviceManager.queryDeivceFromCache(device.getPdid());
                        mLinkageInfo.insertDevInfo(subscribeList, device, pdevice);
                    }else{
                        mLinkageInfo.insertDevInfo(subscribeList, device, null);
                    }
                }
            }
            for(LinkageDevPropertyInfo commondInfo:mAttributeInfo.getEvents()){
                BLDeviceInfo device = mApplication.mBLDeviceManager.queryDeivceFromCache(commondInfo.getIdev_did());
                if(device!=null) {
                    if(!TextUtils.isEmpty(device.getPdid())) {
                        BLDeviceInfo pdevice = mApplication.mBLDeviceManager.queryDeivceFromCache(device.getPdid());
                        mLinkageInfo.insertDevInfo(subscribeList, device, pdevice);
                    } else {
                        mLinkageInfo.insertDevInfo(subscribeList, device, null);
                    }
                }
            }
            
            // These writes change the same LinkageInfo object the screen holds.
            mLinkageInfo.setSubscribe(subscribeList);
            mLinkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // Turns the delay back into milliseconds; for example, 1 hour 30 minutes gives 90 × 60
            // × 1000 = 5,400,000.
            mLinkageInfo.setDelay((mDelayHour*60+mDelayMin)*60*1000);
            mLinkageInfo.setRulename(params[0]);
            mLinkageInfo.setRuletype(1);
            // The edited events and conditions reach the rule only through this JSON string.
            mLinkageInfo.setCharacteristicinfo(JSON.toJSONString(mAttributeInfo));
            
            // The model call returns a LinkageAddResult that onPostExecute checks for success.
            return mLinkageModel.editLinkage(mLinkageInfo, mFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(LinkageAddResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null or unsuccessful result, only the dialog closes. The screen stays open with
            // the user's edits, and no message is shown.
            if (result != null&&result.isSuccess()) {
                setResult(RESULT_OK,null);
                back();
            } 
        }
    }
}
