/*
 * Reads and rewrites JSON kept in module fields: the "vGroups" array of virtual device groups
 * inside extend, the "apptag" key inside extern, and an "appshow" flag whose stored text may be
 * the plain values "0", "1" or "fromsetupapp" or a JSON object. org.json handles the enclosing
 * objects, so other keys are preserved, and fastjson converts group lists to and from the array
 * text. It also checks whether a name is already taken by a module or by a virtual device in the
 * current family.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLModuleUtils{

    private static final String EXTEND_KET_VGROUPS = "vGroups";

    /**
     * Returns true on an exact, case-sensitive match with a module name or with any group's
     * virtual device name. Only modules of the current HomePageActivity family with the given
     * sdkType are searched. A SQLException is printed and gives false.
     */
    public static boolean nameExist(DatabaseHelper helper,String sdkType,String name){
        try {
            List<BLModuleInfo> moduleInfos = new BLModuleInfoDao(helper).queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), sdkType);
            for(BLModuleInfo moduleInfo:moduleInfos){
                if(moduleInfo.getName().equals(name)){
                    return true;
                }
                List<BLInstantiationDevGroupInfo> groupInfoList = getInstantiationDevGroupInfo(moduleInfo.getExtend());
                if(groupInfoList != null){
                    for(BLInstantiationDevGroupInfo groupInfo:groupInfoList){
                        if(groupInfo.getVDevice() != null && name.equals(groupInfo.getVDevice().getName())){
                            return true;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when extend is empty, has no "vGroups" array or is not valid JSON. Otherwise
     * fastjson turns the array text into group objects.
     */
    public static List<BLInstantiationDevGroupInfo> getInstantiationDevGroupInfo(String extend){
        if(!TextUtils.isEmpty(extend)){
            try {
                JSONObject jsonObject = new JSONObject(extend);
                JSONArray array = jsonObject.optJSONArray(EXTEND_KET_VGROUPS);
                if(array != null){
                    return com.alibaba.fastjson.JSON.parseArray(array.toString(),BLInstantiationDevGroupInfo.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Adds groupInfo, or replaces the existing group whose params are the same set, and the new
     * entry always goes at the end. For example, an existing group with ["a","b"] and a new one
     * with ["b","a"] leaves one entry, the new one. When extend cannot be parsed, the list starts
     * empty, but rebuilding the JSON then fails and the original extend is returned.
     */
    public static String rePackageModuleExtend(String extend,BLInstantiationDevGroupInfo groupInfo){
        List<BLInstantiationDevGroupInfo> groupInfoList = getInstantiationDevGroupInfo(extend);
        if(groupInfoList == null){
            groupInfoList   = new ArrayList<>();
            groupInfoList.add(groupInfo);
        }else{
            BLInstantiationDevGroupInfo oldInfo = queryGroupInfo(groupInfoList,groupInfo.getParams());
            if(oldInfo != null){
                groupInfoList.remove(oldInfo);
            }
            groupInfoList.add(groupInfo);
        }
        try {
            JSONObject jsonObject;
            if(TextUtils.isEmpty(extend)){
                jsonObject = new JSONObject();
            }else{
                jsonObject = new JSONObject(extend);
            }
            JSONArray array = new JSONArray(com.alibaba.fastjson.JSON.toJSONString(groupInfoList));
            jsonObject.put(EXTEND_KET_VGROUPS,array);
            extend = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extend;
    }

    /**
     * A group matches when each params list contains every element of the other, so order and
     * repeats are ignored: ["a","b","b"] matches ["b","a"]. Returns the first match, or null.
     */
    public static BLInstantiationDevGroupInfo queryGroupInfo(List<BLInstantiationDevGroupInfo> groupInfoList,List<String> params){
        for (BLInstantiationDevGroupInfo groupInfo:groupInfoList){
            if(groupInfo.getParams().containsAll(params) && params.containsAll(groupInfo.getParams()) ){
                return groupInfo;
            }
        }
        return null;
    }


    /** extern": "{"apptag":"scene-wxmp"},*/
    public static String  readAppTag(BLModuleInfo moduleInfo){
        // Returns "scene-wxmp" when extern is empty or not valid JSON, or when its apptag equals
        // that text. Any other apptag, including a missing one, returns null. For example,
        // {"apptag":"other"} gives null.
        String extern = moduleInfo.getExtern();
        if(!TextUtils.isEmpty(extern)) {
            try {
                JSONObject jsonObject = new JSONObject(extern);
                String appTag = jsonObject.optString("apptag");
                return "scene-wxmp".equals(appTag)?"scene-wxmp":null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "scene-wxmp";
    }


    /**
     * Sets apptag in place and keeps the other keys. When extern is not valid JSON the exception
     * is printed and extern stays unchanged. The same object is returned.
     */
    public static BLModuleInfo  reWriteAppTag(BLModuleInfo moduleInfo,String appTag){
        String extern = moduleInfo.getExtern();
        try {
            JSONObject jsonObject=null;
            if(!TextUtils.isEmpty(extern)) {
              jsonObject = new JSONObject(extern);
            }else{
              jsonObject = new JSONObject();
            }

            jsonObject.put("apptag", appTag);
            moduleInfo.setExtern(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return moduleInfo;
    }
    /**
     * An empty extern gives an object holding only apptag. Text that fails to parse is returned as
     * given.
     */
    public static String reWriteAppTag(String extern,String appTag){
        JSONObject jsonObject=new JSONObject();
        try {
            if(!TextUtils.isEmpty(extern)) {
                jsonObject = new JSONObject(extern);
            }

            jsonObject.put("apptag", appTag);

        } catch (JSONException e) {
            e.printStackTrace();
            return extern;
        }
        return jsonObject.toString();
    }
    /**
     * "0" 不显示
     * "1" 显示
     * "appshow"
     * @param sceneshow
     */
    public static String readSceneShow(String sceneshow){
        // "0" gives "false"; "1", "fromsetupapp", empty or unrecognised text give "true". The JSON
        // parse then fails for those plain values, which keeps that result. A JSON object with a
        // non-empty appshow returns it as stored, so {"appshow":"false"} gives "false". An object
        // without appshow gives "true".
        String show="true";
        if(!TextUtils.isEmpty(sceneshow) ){
            if("1".equals(sceneshow)){
                show="true";
            }else if("0".equals(sceneshow)){
                show="false";
            }else if("fromsetupapp".equals(sceneshow)){
                show="true";
            }
            try {
                JSONObject jsonObject=new JSONObject(sceneshow);
              String appshow =  jsonObject.optString("appshow");
                if(!TextUtils.isEmpty(appshow)) {
                    return appshow;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return  show;
    }
    /**
     * "{"appshow":"true"},
     * @param sceneshow
     * @param isShow
     */
    public static String reWriteSceneShow(String sceneshow,String isShow){
        // The plain values "0" and "1" are dropped in favour of an object holding only appshow.
        // "fromsetupapp" survives as a platform key, so ("fromsetupapp", "false") gives
        // {"platform":"fromsetupapp","appshow":"false"}. Other text is parsed as JSON and its
        // appshow is set or overwritten. If that parse fails, sceneshow is returned unchanged.
        JSONObject jsonObject = new JSONObject();
        try {
            if(!TextUtils.isEmpty(sceneshow)) {
                if("0".equals(sceneshow)||"1".equals(sceneshow)||"fromsetupapp".equals(sceneshow)){
                    if("fromsetupapp".equals(sceneshow)){
                        jsonObject.put("platform","fromsetupapp");
                    }
                }else {
                    jsonObject = new JSONObject(sceneshow);
                }
            }
            jsonObject.put("appshow",isShow);

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sceneshow;
    }

}
