/*
 * Manages a family's linkage rules, which are stored either as private data on a local device of
 * one of three device types or on a cloud service reached by signed, encrypted HTTP posts.
 * queryLinkageList picks the store and records the choice in the static flag
 * BLConstants.isPrivateLinkage. editLinkage, deleteLinkage and updateLinkage read that flag, so
 * queryLinkageList must run before them. In private mode every change rewrites the whole list: the
 * current list is read back from the device and altered, then combined with a snapshot of family
 * devices and scenes, serialized to JSON, Base64-encoded and written under the key "linkage_list".
 * In cloud mode each request first fetches a timestamp and key, then AES-encrypts the JSON body
 * and sends an MD5 signature in the header.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageAddResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.ModuleIdInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.PrivateLinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.PrivateLinkageListRequest;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;
import cn.com.broadlink.econtrol.plus.privateData.BLPrivateDataManager;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateData;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLLinkagePrensenter implements BLLinkageModel {

    /**
     * queryIhgDevList keeps only devices whose type is in this list. isSupportPrivate accepts only
     * 10058 (with a firmware check) and 10061, so a 10059 device is found here but never switches
     * queryLinkageList into private mode.
     */
    private final List<Integer> ihgPidList = Arrays.asList(10058, 10061, 10059);

    private Context mContext;

    /**
     * 设备私有数据管理
     */
    private BLPrivateDataManager mBLPrivateDataManager;
    /**
     * Obtained once in the constructor and shared by the scene DAOs in queryFamilyScenes and
     * queryPrivateLinkageList.
     */
    private DatabaseHelper       mHelper;

    public BLLinkagePrensenter(Context context) {
        mContext = context;
        mBLPrivateDataManager = new BLPrivateDataManager(mContext);
        mHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
    }

    /**
     * Rewrites the stored private list with its rules unchanged but with fresh device and scene
     * snapshots. It does nothing in cloud mode, and the write result is discarded.
     */
    public void updateLinkage(String familyid) {
        if (BLConstants.isPrivateLinkage) {
            // Requires at least one device of a listed type, because get(0) throws on an empty
            // list. When several match, the first one in the device manager's order is used.
            BLDeviceInfo BLDeviceInfo = queryIhgDevList().get(0);
            QueryLinkageListResult query = queryPrivateLinkageList(BLDeviceInfo, familyid);
            // A null result means the read from the device failed or returned no data. Stopping
            // here keeps a failed read from being written back as an empty list that would erase
            // the stored rules.
            if (query == null) {
                return;
            }
            PrivateLinkageListRequest listRequest = new PrivateLinkageListRequest();
            // These are fixed envelope values written with every private list. Edit and delete
            // write the same envelope.
            listRequest.setStatus(0);
            listRequest.setMsg("homePrivatedata");
            if (query != null && query.getLinkages() != null) {
                for (LinkageInfo linkageInfo : query.getLinkages()) {
                    listRequest.getLinkages().add(new PrivateLinkageInfo(linkageInfo));
                }
            }
            listRequest.setDevinfo(queryFamilyDevices());
            listRequest.setModules(queryFamilyScenes(familyid));

            String contentJson = JSON.toJSONString(listRequest);
            // NO_WRAP keeps the encoded string on one line, and linkageToResource decodes with the
            // same flag. getBytes uses the platform default charset.
            String linkage_list = new String(Base64.encode(contentJson.getBytes(), Base64.NO_WRAP));
            // Writes to the same first matching device that was read above. queryIhgDevList is
            // evaluated again here, so the device list is read a second time.
            mBLPrivateDataManager.operateDevPrivateData("add", queryIhgDevList().get(0),
                "linkage_list", linkage_list, LinkageAddResult.class);
        }
    }

    @Override
    public LinkageAddResult editLinkage(LinkageInfo param, String familyid) {
        // In private mode an edit replaces the rule: every stored rule with the same ruleid is
        // dropped and param is appended at the end. A new rule is simply appended.
        if (BLConstants.isPrivateLinkage) {

            // Only a null ruleid gets a generated id, which is the current time in milliseconds as
            // a string (1234 ms gives "1234"). An empty string is kept as it is.
            if (param.getRuleid() == null) {
                param.setRuleid(String.valueOf(System.currentTimeMillis()));
            }
            String id = queryIhgDevList().get(0).getDid();
            BLDeviceInfo BLDeviceInfo = queryIhgDevList().get(0);
            QueryLinkageListResult query = queryPrivateLinkageList(BLDeviceInfo, familyid);
            if (query == null) {
                return null;
            }
            PrivateLinkageListRequest listRequest = new PrivateLinkageListRequest();
            listRequest.setStatus(0);
            listRequest.setMsg("homePrivatedata");
            if (query != null && query.getLinkages() != null) {
                for (LinkageInfo linkageInfo : query.getLinkages()) {
                    if (!linkageInfo.getRuleid().equals(param.getRuleid())) {
                        listRequest.getLinkages().add(new PrivateLinkageInfo(linkageInfo));
                    }
                }
            }
            listRequest.getLinkages().add(new PrivateLinkageInfo(param));
            listRequest.setDevinfo(queryFamilyDevices());
            listRequest.setModules(queryFamilyScenes(familyid));

            String contentJson = JSON.toJSONString(listRequest);
            String linkage_list = new String(Base64.encode(contentJson.getBytes(), Base64.NO_WRAP));
            LinkageAddResult addResult = mBLPrivateDataManager.operateDevPrivateData(
                "add", queryIhgDevList().get(0),
                "linkage_list", linkage_list, LinkageAddResult.class);
            if (addResult != null) {
                // The ruleid is copied into the result so callers learn the id that was generated
                // above.
                addResult.setRuleid(param.getRuleid());
            }
            return addResult;
        } else {
            // If the timestamp request returns null or a non-zero error, the method returns null
            // without sending the rule.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                String paramStr = JSON.toJSONString(param);
                // The body is encrypted with the key that came with this timestamp, so the key and
                // the timestamp must come from the same response.
                byte[] encrypt = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), paramStr);
                // The signature is the MD5 of the plain body, a fixed key string, the timestamp
                // and the user id, concatenated in that order. Changing the order changes the
                // digest.
                String md5 = BLEncryptUtils.MD5String(paramStr + "YOUR_HTTP_POST_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());
                UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(), md5);
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(familyid);
                // Both null and empty ruleids select the add endpoint, and any other value selects
                // update. This differs from the private branch, which only fills in a null ruleid.
                return new BLHttpPostAccessor(mContext).execute(TextUtils.isEmpty(param.getRuleid()) ? BLApiUrls.Family.LINKAGE_ADD()
                    : BLApiUrls.Family.LINKAGE_UPDATE(), headParam, encrypt, LinkageAddResult.class);
            }
            return null;
        }
    }

    /**
     * Builds scene snapshots for the private list from the local database. The family's modules
     * are loaded with type argument 5, and each module's device list is rebuilt from the
     * module-device table.
     */
    private List<ModuleInfo> queryFamilyScenes(String familyid) {
        List<ModuleInfo> list = new ArrayList<>();
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mHelper);
            BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(mHelper);
            List<BLModuleInfo> blModuleInfos = blModuleInfoDao.queryFamilyAllModuleList(familyid, 5);
            for (BLModuleInfo blModuleInfo : blModuleInfos) {
                ModuleInfo moduleInfo = new ModuleInfo(blModuleInfo);
                // Clears whatever device entries the ModuleInfo constructor copied, so that the
                // table rows added below are not duplicated.
                moduleInfo.getModuledev().clear();
                List<BLModuleDevInfo> devInfos = blModuleDevTableDao.queryModuleDevList(blModuleInfo.getModuleId());
                for (BLModuleDevInfo blModuleDevInfo : devInfos) {
                    ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                    moduleContent.setDid(blModuleDevInfo.getDid());
                    moduleContent.setSdid(blModuleDevInfo.getSdid());
                    moduleContent.setOrder(blModuleDevInfo.getOrderIndex());
                    moduleContent.setContent(blModuleDevInfo.getExtend());
                    moduleInfo.getModuledev().add(moduleContent);
                }
                // Every scene is stamped with the current user id, and its version and scene type
                // are blanked before it is sent.
                moduleInfo.setUserid(AppContents.getUserInfo().getUserId());
                moduleInfo.setVersion("");
                moduleInfo.setScenetype("");
                list.add(moduleInfo);
            }
        } catch (SQLException e) {
            // On an SQLException the list built so far is returned, which may be partial or empty.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Converts the application's cached devices into DeviceInfoParam entries for the private list.
     */
    private List<DeviceInfoParam> queryFamilyDevices() {
        List<DeviceInfoParam> deviceInfoParams = new ArrayList<>();
        List<BLDeviceInfo> deviceInfoList = ((EControlApplication) mContext.getApplicationContext()).mBLDeviceManager.getDevList();
        for (BLDeviceInfo deviceInfo : deviceInfoList) {
            if (!TextUtils.isEmpty(deviceInfo.getPdid())) {
                // A sub-device (non-empty pdid) gets its parent's pid from the cache as ppid. This
                // changes the cached device object itself. Nothing is set if the parent is not in
                // the cache.
                BLDeviceInfo pdeviceinfo = ((EControlApplication) mContext.getApplicationContext()).mBLDeviceManager.queryDeivceFromCache(deviceInfo.getPdid());
                if (pdeviceinfo != null) {
                    deviceInfo.setPpid(pdeviceinfo.getPid());
                }
            }
            //只保留did为32位的设备
            if (!TextUtils.isEmpty(deviceInfo.getDid()) && deviceInfo.getDid().length() == 32) {
                // A device with a 31-character did, for example, is skipped. A clone is wrapped
                // rather than the cached object.
                deviceInfoParams.add(new DeviceInfoParam(deviceInfo.cloneBLDNADevice()));
            }
        }
        return deviceInfoParams;
    }

    @Override
    public BaseResult deleteLinkage(String ruleid, String familyid) {
        // In private mode the list is rewritten without any rule whose ruleid matches. If reading
        // the list fails, nothing is written and the method returns null.
        if (BLConstants.isPrivateLinkage) {
            BLDeviceInfo BLDeviceInfo = queryIhgDevList().get(0);
            QueryLinkageListResult query = queryPrivateLinkageList(BLDeviceInfo, familyid);
            if (query != null) {
                PrivateLinkageListRequest listRequest = new PrivateLinkageListRequest();
                listRequest.setStatus(0);
                listRequest.setMsg("homePrivatedata");
                listRequest.setDevinfo(queryFamilyDevices());
                listRequest.setModules(queryFamilyScenes(familyid));
                // The device and scene snapshots are already set on the request, so only the rules
                // need to be copied here.
                for (LinkageInfo linkageInfo : query.getLinkages()) {
                    if (!ruleid.equals(linkageInfo.getRuleid())) {
                        listRequest.getLinkages().add(new PrivateLinkageInfo(linkageInfo));
                    }
                }

                String contentJson = JSON.toJSONString(listRequest);
                String linkage_list = new String(Base64.encode(contentJson.getBytes(), Base64.NO_WRAP));
                return mBLPrivateDataManager.operateDevPrivateData("add", queryIhgDevList().get(0),
                    "linkage_list", linkage_list, BaseResult.class);
            }
        } else {
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                // The cloud delete body is just {"ruleid": ruleid}, signed and encrypted in the
                // same way as the other cloud calls.
                JSONObject json = new JSONObject();
                try {
                    json.put("ruleid", ruleid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String paramStr = json.toString();
                byte[] encrypt = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), paramStr);
                String md5 = BLEncryptUtils.MD5String(paramStr + "YOUR_HTTP_POST_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());
                UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(), md5);
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(familyid);
                return new BLHttpPostAccessor(mContext).execute(BLApiUrls.Family.LINKAGE_DELETE(), headParam,
                    encrypt, BaseResult.class);
            }
        }
        return null;
    }

    @Override
    public QueryLinkageListResult queryLinkageList(String familyid) {
        List<BLDeviceInfo> BLDeviceInfoList = queryIhgDevList();
        if (BLDeviceInfoList.size() == 1 && isSupportPrivate(BLDeviceInfoList.get(0))) {
            QueryLinkageListResult querycList = queryPrivateLinkageList(BLDeviceInfoList.get(0), familyid);
            if (querycList != null && querycList.getLinkages() != null && !querycList.getLinkages().isEmpty()) {
                BLConstants.isPrivateLinkage = true;
                return querycList;
            }
            QueryLinkageListResult querylList = queryCloudLinkageList(familyid);
            if (querylList != null && querylList.getLinkages() != null && !querylList.getLinkages().isEmpty()) {
                boolean isCloud = false;
                for (LinkageInfo linkageInfo : querylList.getLinkages()) {
                    if ("APP".equals(linkageInfo.getSource()) || TextUtils.isEmpty(linkageInfo.getSource())) {
                        isCloud = true;
                        continue;
                    }
                }
                BLConstants.isPrivateLinkage = !isCloud;
                return querylList;
            }
            BLConstants.isPrivateLinkage = true;
            return null;
        } else {
            BLConstants.isPrivateLinkage = false;
            return queryCloudLinkageList(familyid);
        }
    }

    /**
     * Returns a new list on every call, filtered from the device manager's current cache, so the
     * result can change between calls.
     */
    private List<BLDeviceInfo> queryIhgDevList() {
        List<BLDeviceInfo> list = new ArrayList<>();
        List<BLDeviceInfo> BLDeviceInfoList = ((EControlApplication) mContext.getApplicationContext()).mBLDeviceManager.getDevList();
        for (BLDeviceInfo BLDeviceInfo : BLDeviceInfoList) {
            if (ihgPidList.contains(BLDeviceInfo.getDeviceType())) {
                list.add(BLDeviceInfo);
            }
        }
        return list;
    }

    /**
     * Type 10058 qualifies only if the SDK reports a numeric firmware version of at least 51439.
     * For example, "51440" passes, while "51438" or a non-numeric version fails. Type 10061 always
     * qualifies, and every other type never does.
     */
    private boolean isSupportPrivate(BLDeviceInfo BLDeviceInfo) {
        if (BLDeviceInfo.getDeviceType() == 10058) {//判断固件版本号
            BLFirmwareVersionResult fmVersion = BLLet.Controller.queryFirmwareVersion(BLDeviceInfo.getDid());
            if (fmVersion != null && fmVersion.getError() == 0) {
                try {
                    int version = Integer.parseInt(fmVersion.getVersion());
                    if (version >= 51439) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            if (BLDeviceInfo.getDeviceType() == 10061) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the cloud for the family's rules with the body {"familyid": familyid}. It returns null
     * when the timestamp request fails.
     */
    private QueryLinkageListResult queryCloudLinkageList(String familyid) {
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("familyid", familyid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String paramStr = json.toString();
            byte[] encrypt = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), paramStr);
            String md5 = BLEncryptUtils.MD5String(paramStr + "YOUR_HTTP_POST_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());
            UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(), md5);
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            headParam.setFamilyid(familyid);
            return new BLHttpPostAccessor(mContext).execute(BLApiUrls.Family.LINKAGE_QUERY(), headParam,
                encrypt, QueryLinkageListResult.class);
        }
        return null;
    }

    /**
     * 查询场景联动列表
     */
    private QueryLinkageListResult queryPrivateLinkageList(BLDeviceInfo BLDeviceInfo, String familyId) {
        DevPrivateDataResult result = mBLPrivateDataManager.operateDevPrivateData("query", BLDeviceInfo, "linkage_list",
            null, DevPrivateDataResult.class);
        if (result != null && result.isSuccess()) {
            if (result.getData() != null) {
                try {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mHelper);
                    List<BLModuleInfo> moduleInfoList = moduleInfoDao.queryFamilyAllModuleList(familyId, 5);
                    return linkageToResource(BLDeviceInfo.getDid(), result.getData(), moduleInfoList);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * If no record matches deviceid, the result is an empty object with no linkages rather than
     * null. Each data item replaces the previous result, so the last non-empty item is the one
     * returned.
     */
    public QueryLinkageListResult linkageToResource(String deviceid, List<DevPrivateData> list, List<BLModuleInfo> rooms) {
        QueryLinkageListResult linkageListResult = new QueryLinkageListResult();
        for (DevPrivateData devprivateData : list) {
            if (devprivateData.getDid().equals(deviceid)) {
                List<DevPrivateDataInfo> dataList = devprivateData.getDataList();
                if (dataList != null) {
                    for (DevPrivateDataInfo dataInfo : dataList) {
                        String data = dataInfo.getData();
                        // This reverses the Base64 encoding applied when the list was written. An
                        // empty decoded string leaves the current result unchanged.
                        String data_fome = new String(Base64.decode(data, Base64.NO_WRAP));
                        if (!TextUtils.isEmpty(data_fome)) {
                            // fastjson can return null here (for the text "null", for example). In
                            // that case the method returns null, not an empty result.
                            linkageListResult = JSON.parseObject(data_fome, QueryLinkageListResult.class);
                            if (linkageListResult != null && linkageListResult.getLinkages() != null) {
                                //若为隐私联动，先修改moduleinfo里面的moduleid
                                for (LinkageInfo linkageInfo : linkageListResult.getLinkages()) {
                                    // For each module reference, the "sceneid" in its extend JSON
                                    // is matched against local modules' extend JSON. For example,
                                    // {"sceneid":"s1"} matched with local module M7 whose extend
                                    // is {"sceneid":"s1"} appends "M7". With no match, the stored
                                    // moduleid is appended instead.
                                    for (ModuleIdInfo moduleIdInfo : linkageInfo.getModuleinfo()) {
                                        String moduleid = null;
                                        if (!TextUtils.isEmpty(moduleIdInfo.getExtend())) {
                                            JSONObject extendobj = JSON.parseObject(moduleIdInfo.getExtend());
                                            if (extendobj != null) {
                                                String sceneid = extendobj.getString("sceneid");
                                                if (!TextUtils.isEmpty(sceneid)) {
                                                    for (BLModuleInfo moduleInfo : rooms) {
                                                        if (moduleInfo.getExtend() != null) {
                                                            JSONObject js = JSON.parseObject(moduleInfo.getExtend());
                                                            if (js != null && sceneid.equals(js.getString("sceneid"))) {
                                                                moduleid = moduleInfo.getModuleId();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (TextUtils.isEmpty(moduleid)) {
                                            moduleid = moduleIdInfo.getModuleid();
                                        }
                                        // This appends to whatever moduleid list was already
                                        // parsed, so ids are added alongside existing entries
                                        // rather than replacing them.
                                        linkageInfo.getModuleid().add(moduleid);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Logs the final result as JSON under the package name, between separator lines.
        BLLog.d(mContext.getPackageName(), "-------------------------");
        BLLog.print(mContext.getPackageName(), "linkage >list: " + JSON.toJSONString(linkageListResult));
        BLLog.d(mContext.getPackageName(), "-------------------------");
        return linkageListResult;
    }

    @Override
    public String linkageService(String action, String paramStr) {
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            byte[] encrypt = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), paramStr);
            String md5 = BLEncryptUtils.MD5String(paramStr + "YOUR_HTTP_POST_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());
            UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(), md5);
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            // The family id comes from the static HomePageActivity.mBlFamilyInfo, not from a
            // parameter, so that field must be set before this is called.
            headParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            String response = new BLHttpPostAccessor(mContext).execute(BLApiUrls.BASE_LINKAGE + action, headParam, encrypt, String.class);
            return response;
        }
        return null;
    }

}
