/*
 * Shows linkage rules as list rows. getView fills in the rule name and the names of the modules
 * the rule runs. For rule type 1 it also parses the rule's trigger JSON into event, condition,
 * time-window and weekday text. Module names come from getSceneName, which looks each id up first
 * in moduleNameMap and then in the module table through mModuleInfoDao, caching what it finds. The
 * cache lasts as long as the adapter unless clearCache empties it.
 */
package cn.com.broadlink.econtrol.plus.adapter.linkage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageTriggerAttributeInfo;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LinkageAdapter extends ArrayAdapter<LinkageInfo> {

    /**
     * Maps module id to display name and is filled by getSceneName. Ids whose lookup finds nothing
     * are not stored, so they are queried again on every bind.
     */
    private HashMap<String, String> moduleNameMap   = new HashMap<String, String>();
    private BLModuleInfoDao         mModuleInfoDao  = null;
    private LayoutInflater          mInflater;
    private Context                 mContext;

    /**
     * If creating the DAO throws SQLException, the error is only logged and mModuleInfoDao stays
     * null. getSceneName then skips the database, and modules not already cached show the unset
     * text.
     */
    public LinkageAdapter(Context context, DatabaseHelper databaseHelper, List<LinkageInfo> objects) {
        super(context, 0, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        try {
            if (mModuleInfoDao == null) {
                mModuleInfoDao = new BLModuleInfoDao(databaseHelper);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the name cache so that the next getSceneName call reads every module name from the
     * database again.
     */
    public void clearCache() {
        moduleNameMap.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.linkage_item_layout, null);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_event = (TextView) convertView.findViewById(R.id.tv_event);
            viewHolder.tv_condition = (TextView) convertView.findViewById(R.id.tv_condition_attri);
            viewHolder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
            viewHolder.conditionTimeLayout = (LinearLayout) convertView.findViewById(R.id.condition_time_layout);
            viewHolder.conditionTimeView = (TextView) convertView.findViewById(R.id.time_view);
            viewHolder.conditionWeekView = (TextView) convertView.findViewById(R.id.week_view);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        LinkageInfo linkageInfo = getItem(position);
        // The name is cleared when absent. The action text is only written when present. Otherwise
        // the row keeps whatever action text it showed before.
        if (!TextUtils.isEmpty(linkageInfo.getRulename())) {
            viewHolder.tv_name.setText(linkageInfo.getRulename());
        } else {
            viewHolder.tv_name.setText("");
        }
        if(linkageInfo.getModuleid() != null){
            viewHolder.tv_action.setText(getSceneName(linkageInfo.getModuleid()));
        }
        // Only rule type 1 fills the event, condition and time views. Other types leave them
        // cleared.
        viewHolder.tv_event.setText("");
        viewHolder.tv_condition.setText("");
        viewHolder.conditionTimeView.setText("");
        viewHolder.conditionWeekView.setText("");
        viewHolder.conditionTimeLayout.setVisibility(View.GONE);
        if(linkageInfo.getRuletype() != 0){
            if(linkageInfo.getRuletype() == 1){
                showTypeCharacteristicView(viewHolder, linkageInfo);
            }else if(linkageInfo.getRuletype() == 2){
                
            }
        }
        return convertView;
    }

    /**
     * Fills the event, condition and time views from the rule's characteristic JSON.
     * LinkageDevPropertyInfo.getString renders each event entry with true and each condition entry
     * with false. The entries are joined with spaces, which leaves a trailing space.
     */
    private void showTypeCharacteristicView(ViewHolder viewHolder, LinkageInfo linkageInfo) {
        if(linkageInfo.getCharacteristicinfo() != null){
            LinkageTriggerAttributeInfo linkageTriggerAttributeInfo = null;
            try{
                // Malformed JSON is logged. The row then gets no trigger details.
                linkageTriggerAttributeInfo = JSON.parseObject(linkageInfo.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
            }catch(Exception e){
                e.printStackTrace();
            }
            // When parsing threw or produced null, the views keep the cleared values getView set
            // before this call.
            if(linkageTriggerAttributeInfo != null){
                StringBuffer eventName = new StringBuffer();
                if(linkageTriggerAttributeInfo.getEvents() != null){
                    for(LinkageDevPropertyInfo linkageDevPropertyInfo : linkageTriggerAttributeInfo.getEvents()){
                        eventName.append(linkageDevPropertyInfo.getString(mContext, true));
                        eventName.append(" ");
                    }
                }
                viewHolder.tv_event.setText(eventName.toString());
                
                // With no property conditions and no datetime list, the condition view shows the
                // no-condition string instead of being hidden. A datetime list that is present but
                // empty takes the else branch, where both the condition view and the time layout
                // end up hidden.
                if(linkageTriggerAttributeInfo.getConditionsinfo().getProperty().isEmpty() && linkageTriggerAttributeInfo.getConditionsinfo().getDatetime() == null){
                    viewHolder.conditionTimeLayout.setVisibility(View.GONE);
                    viewHolder.tv_condition.setVisibility(View.VISIBLE);
                    viewHolder.tv_condition.setText(mContext.getString(R.string.str_condition_null));
                }else{
                    StringBuffer conditionStr = new StringBuffer();
                    if(!linkageTriggerAttributeInfo.getConditionsinfo().getProperty().isEmpty()){
                        for(LinkageDevPropertyInfo linkageDevPropertyInfo : linkageTriggerAttributeInfo.getConditionsinfo().getProperty()){
                            conditionStr.append(linkageDevPropertyInfo.getString(mContext, false));
                            conditionStr.append(" ");
                        }
                        viewHolder.tv_condition.setVisibility(View.VISIBLE);
                        viewHolder.tv_condition.setText(conditionStr.toString());
                    }else{
                        viewHolder.tv_condition.setVisibility(View.GONE);
                    }
                    
                    if(linkageTriggerAttributeInfo.getConditionsinfo().getDatetime() == null || linkageTriggerAttributeInfo.getConditionsinfo().getDatetime().size() < 1){
                        viewHolder.conditionTimeLayout.setVisibility(View.GONE);
                    }else{
                        StringBuffer timeStrBuffer = new StringBuffer();
                        // Only the first datetime entry is shown. Its validperiod strings and its
                        // weekdays drive the time and week views.
                        LinkageConditionTimeInfo conditionTimeInfo = linkageTriggerAttributeInfo.getConditionsinfo().getDatetime().get(0);
                        for(int index=0;index<conditionTimeInfo.getValidperiod().size();index++){
                            // Each period is split on '-' into two parts, and substring(0, 5)
                            // keeps the HH:mm prefix of each, so 08:00:00-10:30:00 gives 08:00 and
                            // 10:30.
                            String[] timeStr = conditionTimeInfo.getValidperiod().get(index).split("-");
                            String startTime = timeStr[0].substring(0, 5);
                            String endTime = timeStr[1].substring(0, 5);
                           
                            int deviceTimeZone = conditionTimeInfo.getTimezone();//设备时区
                            int phoneTimeZone = BLDateUtils.getCurrentTimeZoneInt();//手机时区
                            
                            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                            try {
                                Date startTimeDate = format.parse(startTime);
                                Date endTimeDate = format.parse(endTime);
                                
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTimeDate);
                                // Shifts each time by the phone zone minus the device zone, in
                                // hours. A device in zone 8 and a phone in zone 0 turn 08:00 into
                                // 00:00 and 10:30 into 02:30. Formatting with HH:mm drops the
                                // date, so a shift past midnight wraps: 02:00 minus 8 hours shows
                                // 18:00.
                                calendar.add(Calendar.HOUR_OF_DAY, phoneTimeZone-deviceTimeZone);
                                startTime = format.format(calendar.getTime());
                                
                                calendar.setTime(endTimeDate);
                                calendar.add(Calendar.HOUR_OF_DAY, phoneTimeZone-deviceTimeZone);
                                endTime = format.format(calendar.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            
                            timeStrBuffer.append(startTime);
                            timeStrBuffer.append("-");
                            timeStrBuffer.append(endTime);
                            // Periods are joined with commas and none follows the last one, for
                            // example 00:00-02:30,12:00-13:00.
                            if(index<conditionTimeInfo.getValidperiod().size()-1){
                                timeStrBuffer.append(",");
                            }
                        }
                        viewHolder.conditionTimeView.setText(timeStrBuffer.toString());
                        // BLDateUtils.weeksDateString turns the weekday list into text. The layout
                        // is made visible only after both the time and week texts are set.
                        viewHolder.conditionWeekView.setText(BLDateUtils.weeksDateString(mContext, conditionTimeInfo.getWeekdays()));
                        viewHolder.conditionTimeLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Builds the action text from module ids. Each id is resolved from the cache or else from the
     * database, and the resolved names are joined with a full-width comma. Ids with no name are
     * skipped.
     */
    private String getSceneName(List<String> moduleIds) {
        StringBuffer moduleName = new StringBuffer();
        // size holds the last index. A comma follows a name only when that name is not at the last
        // index.
        int size = moduleIds.size()-1;
        
        for(int i=0;i<moduleIds.size();i++){
            String moduleId = moduleIds.get(i);
            String tempModuleName = moduleNameMap.get(moduleId);
            if(TextUtils.isEmpty(tempModuleName)){
                if(mModuleInfoDao != null){
                    try {
                        BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(moduleId);
                        if(moduleInfo != null){
                            tempModuleName = moduleInfo.getName();
                            moduleNameMap.put(moduleId, tempModuleName);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
               
            }
            if(!TextUtils.isEmpty(tempModuleName)){
                moduleName.append(tempModuleName);
                if(i<size){
                    moduleName.append("，");
                }
            }
            
        }
        
        String  moduleNameStr = moduleName.toString();
        // Strips the trailing comma left when the last id has no name. For ids [a, b] where only a
        // has a name, the text is first A， and then A.
        if(!TextUtils.isEmpty(moduleNameStr) && moduleNameStr.endsWith("，")){
            moduleNameStr = moduleNameStr.substring(0, moduleNameStr.length()-1);
        }
        
        // When the list is empty or no id resolves to a name, the row shows the unset-settings
        // string.
        if(TextUtils.isEmpty(moduleNameStr)){
            moduleNameStr = mContext.getString(R.string.str_settings_safety_unsetting);
        }
        return moduleNameStr;
    }

    /**
     * Holds the row's views. getView stores it as the row tag and reads it back for recycled rows.
     */
    public static class ViewHolder {
        TextView tv_name;
        TextView tv_event;
        TextView tv_condition;
        TextView tv_action;
        TextView conditionTimeView;
        TextView conditionWeekView;
        LinearLayout conditionTimeLayout;
    }
    
}
