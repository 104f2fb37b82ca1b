/*
 * Builds and sends JSON requests for company user private data, per-device private data, and
 * joining a family by authorization code or QR data. User-data and join operations return
 * Observables that make the blocking request on subscription and emit one result; device-data and
 * QR-info calls run synchronously on the caller's thread. Those synchronous calls first fetch a
 * server timestamp and send only when its error is 0, signing with an MD5 token of body JSON,
 * family key, timestamp and user id. joinFamilyByPrivateData reads the open datum tagged with a
 * mobile number and either returns "-v2" data directly or resolves other data through
 * queryQrFamilyInfo.
 */
package cn.com.broadlink.econtrol.plus.privateData;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.JoinFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateDataResult;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateReqData;
import cn.com.broadlink.econtrol.plus.privateData.data.DevPrivateRequest;
import cn.com.broadlink.econtrol.plus.privateData.data.GetPrivateDataParam;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataInfo;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateDataResult;
import cn.com.broadlink.econtrol.plus.privateData.data.PrivateHeadParam;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLPrivateDataManager {
    /**
     * Fixed query URL used by joinFamilyByPrivateData; USER_PRIVATE_URL instead gets the action
     * appended.
     */
    private final String QUERY_PRIVATE_URL      = BLApiUrls.BASE_APP_MANAGE + "/appsync/group/companyprivatedata?action=query";
    private final String USER_PRIVATE_URL       = BLApiUrls.BASE_APP_MANAGE + "/appsync/group/companyprivatedata?action=";

    private final String QUERY_DEVICE_PRIVATE_URL= BLApiUrls.BASE_APP_MANAGE + "/appsync/group/devprivatedata/privatedata?action=query&dataver=v1";
    /**
     * The %s is filled by String.format, so "delete" gives
     * "...privatedata?action=delete&dataver=v1".
     */
    private final String DEVICE_PRIVATE_URL= BLApiUrls.BASE_APP_MANAGE + "/appsync/group/devprivatedata/privatedata?action=%s&dataver=v1";
    private final String JOIN_FAMILY_URL   = BLApiUrls.BASE_APP_MANAGE + "/appfront/v1/deviceadd?action=bylinkingcode&createall=true";

    /**
     * Passed to every BLHttpPostAccessor and to the timestamp presenter.
     */
    private Context     mContext;

    public BLPrivateDataManager(Context context){
        mContext = context;
    }

    /**
     * 用户私有数据增删改查
     * @param action query/add/update/delete
     * @param dataKey 对应服务器mTag的值
     * @param dataValue 对应服务器data字段，可包含同一前缀的动态数据
     * @param resultClass :PrivateDataResult.class
     * @param <T>          :接口返回的数据类型
     */

    public <T> Observable<T> operateUserPrivateData(final String action, final String dataKey, final String dataValue, final Class<T> resultClass){
        // Nothing is sent until subscription, and each subscription makes a new request on the
        // subscriber's thread.
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                String bodyJson = null;
                // "query" sends a filter for the single tag and ignores dataValue; any other
                // action sends a one-element list holding the tag, value and "rw" company
                // permission.
                if("query".equals(action)){
                    GetPrivateDataParam getPrivateDataParam = new GetPrivateDataParam();
                    getPrivateDataParam.setDataLimit("private");
                    List<String> mTagList = new ArrayList<>();
                    mTagList.add(dataKey);
                    getPrivateDataParam.setMtagList(mTagList);

                    bodyJson = JSON.toJSONString(getPrivateDataParam);
                }else{
                    PrivateDataInfo privateDataInfo = new PrivateDataInfo();
                    privateDataInfo.setDataLimit("private");
                    privateDataInfo.setCompanyPerm("rw");
                    privateDataInfo.setData(dataValue);
                    privateDataInfo.setMtag(dataKey);

                    List<PrivateDataInfo> privateDataInfos = new ArrayList<>();
                    privateDataInfos.add(privateDataInfo);
                    bodyJson = JSON.toJSONString(privateDataInfos);
                }

                PrivateHeadParam headParam = new PrivateHeadParam();
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setCompanyid(BLLet.getCompanyid());
                // The message id is the fixed prefix followed by the current milliseconds, so two
                // calls in the same millisecond share it.
                headParam.setMessageid("ihc_toic_" + System.currentTimeMillis());

                // Example: action "add" gives "...companyprivatedata?action=add".
                String url = USER_PRIVATE_URL + action;
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
                T result = postAccessor.execute(url,headParam,bodyJson,resultClass);

                // Emits exactly one value, then completes; an exception thrown in subscribe
                // reaches the subscriber as onError.
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }

    /**
     * 设备私有数据增删改查
     * @param action query/add/update/delete
     * @param listdelete 设备信息
     * @param dataKey 对应服务器mTag的值
     * @param dataValue 对应服务器data字段，可包含同一前缀的动态数据
     * @param resultClass :查询时要传DevPrivateDataResult.class
     * @param <T> :接口返回的数据类型
     */
    public <T> T operateDevPrivateData(final String action, BLDeviceInfo listdelete, final String dataKey, final String dataValue, final Class<T> resultClass){

        // Runs on the caller's thread and returns null when the timestamp request fails or reports
        // an error.
        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (mTimestampResult != null && mTimestampResult.getError() == 0) {
            // The device must be non-null; its did, key and terminal id identify it to the server.
            DevPrivateReqData reqData = new DevPrivateReqData(listdelete.getDid(), listdelete.getKey(), listdelete.getTerminalId());
            String bodyJson = null;
            if("add".equals(action)){
                //添加时需要附带PID信息,一次只添加一个
                reqData.setPid(listdelete.getPid());
                // The add body is a singleton list carrying pid, a valid time of 1 and one
                // tag/value pair.
                reqData.setValidTime(1);
                List<DevPrivateReqData.DataInfo> dataInfos = new ArrayList<>();
                DevPrivateReqData.DataInfo dataInfo = new DevPrivateReqData.DataInfo(dataKey, dataValue);
                dataInfos.add(dataInfo);
                reqData.setDataList(dataInfos);

                bodyJson = JSON.toJSONString(Collections.singletonList(reqData));
            }else{
                //其他操作时不需要PID信息
                DevPrivateRequest request = new DevPrivateRequest();
                // Other actions wrap the device with a single-tag list in a request object and
                // ignore dataValue.
                List<String> mtags = Collections.singletonList(dataKey);
                reqData.setMtagList(mtags);
                request.getDevList().add(reqData);
                bodyJson = JSON.toJSONString(request);
            }

            // The token is the MD5 of body JSON, family key, server timestamp and user id, so any
            // change to the body after this line would break it.
            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(bodyJson + "YOUR_FAMILY_TOKEN_KEY" + mTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
            postAccessor.setToastError(false);
            // Unlike the user-data URL, the action is placed through String.format.
            String url = String.format(DEVICE_PRIVATE_URL,action);

            T result = postAccessor.execute(url,userHeadParam,bodyJson,resultClass);
            return result;
        }
        return null;
    }

    /**
     * 根据私有数据加入设备默认家庭
     */
    public Observable<QueryQrFamilyResult> joinFamilyByPrivateData(final String mobile){
        return Observable.create(new ObservableOnSubscribe<QueryQrFamilyResult>() {
            @Override
            public void subscribe(ObservableEmitter<QueryQrFamilyResult> emitter) throws Exception {
                // Starts as an empty result, so the subscriber gets an object even when the query
                // fails or finds nothing.
                QueryQrFamilyResult result = new QueryQrFamilyResult();

                GetPrivateDataParam getPrivateDataParam = new GetPrivateDataParam();
                // Reads the "open" datum tagged "company_AuthorizationCode_" plus the mobile
                // number.
                getPrivateDataParam.setDataLimit("open");
                List<String> mTagList = new ArrayList<>();
                mTagList.add("company_AuthorizationCode_" + mobile);
                getPrivateDataParam.setMtagList(mTagList);

                String bodyJson = JSON.toJSONString(getPrivateDataParam);

                PrivateHeadParam headParam = new PrivateHeadParam();
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setCompanyid(BLLet.getCompanyid());
                headParam.setMessageid("ihc_toic_" + System.currentTimeMillis());

                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
                BLDataBaseResult baseResult = postAccessor.execute(QUERY_PRIVATE_URL,headParam,bodyJson,BLDataBaseResult.class);
                BLLog.i(mContext.getPackageName(),"joinFamilyByPrivateData= " + JSON.toJSONString(baseResult));
                if(baseResult != null){
                    // Copies error, status and msg, so a failed query still tells the subscriber
                    // why.
                    result.setError(baseResult.getError());
                    result.setStatus(baseResult.getStatus());
                    result.setMsg(baseResult.getMsg());

                    if(baseResult.succeed()){
                        PrivateDataResult privateDataResult = baseResult.getDataObject(PrivateDataResult.class);
                        if(privateDataResult != null){
                            List<PrivateDataInfo> dataList = privateDataResult.getDataList();
                            if(dataList != null && dataList.size() > 0){
                                // Only the first entry is used; an entry with empty data leaves
                                // the result without qrData.
                                PrivateDataInfo dataInfo = dataList.get(0);
                                if(!TextUtils.isEmpty(dataInfo.getData())){
                                    // Data marked "-v2" is passed on as qrData unchanged;
                                    // joinFamilyByCode strips the marker later.
                                    if(dataInfo.getData().contains("-v2")){
                                        result.setQrData(dataInfo.getData());
                                    }else{
                                        QueryQrFamilyResult queryQrFamilyResult = queryQrFamilyInfo(dataInfo.getData());
                                        if(queryQrFamilyResult != null){
                                            queryQrFamilyResult.setQrData(dataInfo.getData());
                                            // Replaces the whole result, so error, status and msg
                                            // now come from the QR info response; if that call
                                            // returns null, the private-data fields stay.
                                            result = queryQrFamilyResult;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }

    /**
     * Synchronous; returns null when the timestamp request fails or reports an error.
     */
    private QueryQrFamilyResult queryQrFamilyInfo(String qrCode){
        QueryQrFamilyResult result = null;

        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (mTimestampResult != null && mTimestampResult.getError() == 0) {
            FamilyQrInfoParam infoParam = new FamilyQrInfoParam();
            infoParam.setUserid(AppContents.getUserInfo().getUserId());
            infoParam.setQrcode(qrCode);
            String bodyJson = JSON.toJSONString(infoParam);

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(bodyJson + "YOUR_FAMILY_TOKEN_KEY" + mTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            // The AES key comes from the timestamp result's key; the encrypted bytes are sent,
            // while the token was computed over the plain JSON.
            byte[] data = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(mTimestampResult.getKey()),bodyJson);

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
            postAccessor.setToastError(false);
            result = postAccessor.execute(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(), userHeadParam,data,QueryQrFamilyResult.class);
        }

        return result;
    }

    /**
     * 查询设备私有数据
     */
    public DevPrivateDataResult queryDevPrivateData(String did,String pid,String key,int terminalId,List<String> mTags){
        // Returns null on a failed timestamp; unlike operateDevPrivateData it always sends the pid
        // and accepts several tags.
        DevPrivateDataResult result = null;

        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (mTimestampResult != null && mTimestampResult.getError() == 0) {

            DevPrivateRequest request = new DevPrivateRequest();
            DevPrivateReqData reqData = new DevPrivateReqData(did, key, terminalId);
            reqData.setPid(pid);
            reqData.setMtagList(mTags);
            request.getDevList().add(reqData);

            String bodyJson = JSON.toJSONString(request);

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(bodyJson + "YOUR_FAMILY_TOKEN_KEY" + mTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
            postAccessor.setToastError(false);
            // Always uses the fixed query URL, whatever the tags.
            result = postAccessor.execute(QUERY_DEVICE_PRIVATE_URL,userHeadParam,bodyJson,DevPrivateDataResult.class);
        }

        return result;
    }

    /**
     * 通过根据qrcodeV1或者qrcodeV2加入默认家庭
     */
    public Observable<JoinFamilyResult> joinFamilyByCode(final String qrData){
        return Observable.create(new ObservableOnSubscribe<JoinFamilyResult>() {
            @Override
            public void subscribe(ObservableEmitter<JoinFamilyResult> emitter) throws Exception {
                String qrcode = qrData;
                // Example: "abc-v2" becomes "abc"; replace removes every occurrence of the marker.
                if(qrcode != null && qrcode.contains("-v2")){
                    qrcode = qrData.replace("-v2","");
                }

                JSONObject bodyJson = new JSONObject();
                bodyJson.put("qrcode",qrcode);

                // Headers are built as a plain map here, not a head-param object, and no timestamp
                // or token is sent.
                Map<String,String> headMap = new HashMap<>();
                headMap.put("messageid","ihc_toic_" + System.currentTimeMillis());
                headMap.put("companyid",BLLet.getCompanyid());
                headMap.put("loginsession",AppContents.getUserInfo().getSession());
                headMap.put("userid",AppContents.getUserInfo().getUserId());
                headMap.put("licenseid",BLLet.getLicenseId());
                headMap.put("content-type","application/json");

                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
                postAccessor.setToastError(false);

                // The response object is emitted as is.
                JoinFamilyResult result = postAccessor.execute(JOIN_FAMILY_URL,headMap,bodyJson.toString(),JoinFamilyResult.class);

                emitter.onNext(result);
                emitter.onComplete();
            }
        });
    }
}
