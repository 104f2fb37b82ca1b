/*
 * Wraps two HTTP POST requests to the app-management server as RxJava Observables: one fetches the
 * websocket relay URL, the other queries the family's device endpoint list. Each request runs when
 * the Observable is subscribed to, on the subscriber's thread. It sends the current user's
 * session, user id, family id and license id as header parameters, then emits the single parsed
 * result and completes.
 */
package cn.com.broadlink.econtrol.plus.websocket;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLDataBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.sdk.BLLet;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class WebSocketService {

    private Context mContext;

    /**
     * Both URLs are built once per service instance from BLApiUrls.BASE_APP_MANAGE.
     */
    private final String QUERY_WEB_SOCKET_URL = BLApiUrls.BASE_APP_MANAGE + "/appsync/apprelay/geturl";
    private final String QUERY_ENDPOINT_LIST_URL = BLApiUrls.BASE_APP_MANAGE +"/appsync/group/dev/query?action=select";

    public WebSocketService(Context context) {
        mContext = context;
    }

    /**
     * The request has no body (null). A new subscription repeats the request, and any exception
     * thrown inside subscribe reaches the subscriber through onError.
     */
    public Observable<BLDataBaseResult> getWebSocketUrl() {
        return Observable.create(new ObservableOnSubscribe<BLDataBaseResult>() {
            @Override
            public void subscribe(ObservableEmitter<BLDataBaseResult> emitter) {
                // These values are read at subscribe time, so the current family and session are
                // used, not those in place when the Observable was created.
                UserHeadParam userHeadParam = new UserHeadParam();
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                userHeadParam.setLicenseid(BLLet.getLicenseId());
                BLHttpPostAccessor blHttpPostRequest = new BLHttpPostAccessor(mContext);
                // Failures are not shown as a toast; they are left to the subscriber.
                blHttpPostRequest.setToastError(false);
                BLDataBaseResult blDataBaseResult = blHttpPostRequest.execute(QUERY_WEB_SOCKET_URL, userHeadParam, null,
                        BLDataBaseResult.class);
                // If execute returns null, RxJava 2 reports a NullPointerException through onError
                // instead of emitting.
                emitter.onNext(blDataBaseResult);
                emitter.onComplete();
            }
        });
    }
    /**
     * Same header parameters and error handling as getWebSocketUrl, but the body is an empty JSON
     * object "{}" and the action=select query is part of the URL.
     */
    public Observable<BLDataBaseResult> getEndpointInfoList() {
        return Observable.create(new ObservableOnSubscribe<BLDataBaseResult>() {
            @Override
            public void subscribe(ObservableEmitter<BLDataBaseResult> emitter) {
                UserHeadParam userHeadParam = new UserHeadParam();
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                userHeadParam.setLicenseid(BLLet.getLicenseId());
                BLHttpPostAccessor blHttpPostRequest = new BLHttpPostAccessor(mContext);
                blHttpPostRequest.setToastError(false);
                BLDataBaseResult blDataBaseResult = blHttpPostRequest.execute(QUERY_ENDPOINT_LIST_URL, userHeadParam, "{}",
                        BLDataBaseResult.class);
                emitter.onNext(blDataBaseResult);
                emitter.onComplete();
            }
        });
    }
}
