/*
 * Loads a device's display-string table from a script file and turns it into a BLDevStringsInfo.
 * The text from the file is cut down to its JSON object literal, and then parseObject maps the
 * category and device names and a map of interface entries. Each interface entry carries a name, a
 * unit and a map of raw value keys to display strings.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.data.BLDevStringsInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevStringsInfo.InftsInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BLStringsTools {

	/**
	 * Returns null when the base name is empty, when no path is resolved, or when the file text is
	 * empty. Otherwise the result is whatever parseObject gives for the cut text.
	 */
	public static BLDevStringsInfo parseStringsObject(String dev_base_name){
		if(TextUtils.isEmpty(dev_base_name)){
			return null;
		}
		String path = BLStorageUtils.uiStringJSPath(dev_base_name);
		String result = null;
		int start = 0;
		int end = 0;
		if(!TextUtils.isEmpty(path)){
			result = BLFileIOUtils.readFile2String(path);
			if(!TextUtils.isEmpty(result)){
				// The JSON is the text between the first '=' and the last ';' (or the end of the
				// text when there is none). For example, "var
				// s = {...};" yields " {...}", and the leading space is accepted by JSONObject.
				start = result.indexOf("=");
				end = result.lastIndexOf(";");
				// With no '=', start is -1, so the cut begins at index 0. With no ';', both start
				// and end are -1 and end falls back to the length, so "{...}" is passed through
				// whole.
				if(end <= start){
					end = result.length();
				}
				result = result.subSequence(start+1, end).toString();
				return parseObject(result);
			}
		}
		return null;
	}
	
	/**
	 * Returns null only for an empty input. Malformed JSON still yields a non-null info that holds
	 * whatever was set before the exception.
	 */
	public static BLDevStringsInfo parseObject(String json) {
		if(TextUtils.isEmpty(json)){
			return null;
		}
		BLDevStringsInfo info = new BLDevStringsInfo();
        try {
        	JSONObject object = new JSONObject(json);
        	info.setCatname(object.optString("cat_name"));
        	info.setDevname(object.optString("dev_name"));
        	
        	JSONObject intfs = object.optJSONObject("intfs");
        	if(null == intfs){
        		intfs = new JSONObject();
        	}
        	Map<String, InftsInfo> mIntfs = new HashMap<String, InftsInfo>();
        	Iterator<String> keys = intfs.keys();
        	while(keys.hasNext()){
        		InftsInfo intfsinfo = new InftsInfo();
        		String key = keys.next();
        		JSONObject values = intfs.optJSONObject(key);
        		if(null == values){
        			continue;
        		}
        		intfsinfo.setFuncName(values.optString("name"));
        		intfsinfo.setUnit(values.optString("unit"));
        		
        		JSONObject inValue = values.optJSONObject("values");
    			// Only entries that have a "values" object are put into the map. An entry without
    			// one is dropped even though its name and unit were read.
    			if(null != inValue){
    				Map<String, String> inValues = new HashMap<String, String>();
    				Iterator<String> iterator = inValue.keys();
    				while(iterator.hasNext()){
    					String iterKey = iterator.next();
    					String iterValue = inValue.optString(iterKey);
    					inValues.put(iterKey, iterValue);
    				}
    				intfsinfo.setInValues(inValues);
    				mIntfs.put(key, intfsinfo);
    			}
        		
        	}
        	info.setIntfs(mIntfs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
		 return info;
	 }
}
