/*
 * Keeps a single websocket connection to the relay and sends JSON-encoded request objects over it.
 * createClient opens the connection with headers built from the logged-in user. sendSocketData
 * stamps each request with a message id and can keep its JSON until a reply with the same id
 * arrives; sendRetryData resends whatever is still pending. The client is dropped on send failure,
 * on error, and on close codes 1006 and 1002. A later createClient builds a fresh client only
 * after that.
 */
package cn.com.broadlink.econtrol.plus.websocket;

import android.net.Uri;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.DataParseUtils;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.websocket.data.WBBaseResult;
import cn.com.broadlink.econtrol.plus.websocket.data.WBScopeBaseParamInfo;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientFactory {

    private final static String TAG = "AppWebSocketFactory";
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static WebSocketClientFactory mInstance;
    private SceneWebSocketClient mSceneWebSocketClient;
    private OnWebSocketClientListener mtListener;
    /**
     * JSON payloads that are still waiting for a reply, keyed by message id; onMessage removes an
     * entry when a reply carries that id.
     */
    private volatile ConcurrentHashMap<String, String> mRetryDataMap = new ConcurrentHashMap<>();
    /**
     * Kept so that initDefaultHeader can derive the Origin header from the host.
     */
    private String mUrl;

    private WebSocketClientFactory() {
    }

    public static WebSocketClientFactory getInstance() {

        if (mInstance == null) {
            synchronized (WebSocketClientFactory.class) {
                if (mInstance == null) {
                    mInstance = new WebSocketClientFactory();
                }
            }
        }

        return mInstance;

    }

    /**
     * The listener is replaced on every call, even when a client already exists and the call
     * returns early. A null URL does nothing. A malformed URL is printed and leaves the client
     * null.
     */
    public void createClient(String wsurl, OnWebSocketClientListener onWebSocketClientListener) {
        mtListener = onWebSocketClientListener;
        if (mSceneWebSocketClient != null) {
            return;
        }
        WebSocketImpl.DEBUG = false;
        if (wsurl != null) {
            // Must be set before initDefaultHeader runs, because that method parses mUrl for the
            // Origin header.
            mUrl = wsurl;
            try {
                URI uri = new URI(wsurl);
                mSceneWebSocketClient = new SceneWebSocketClient(uri, initDefaultHeader());
                // Java-WebSocket connects on its own thread, so this returns before the socket is
                // open. Callers should wait for onOpen: a send before then throws, and sendData
                // then drops the client.
                mSceneWebSocketClient.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public SceneWebSocketClient getWebSocketClient() {
        return mSceneWebSocketClient;
    }

    public void sendSocketData(WBScopeBaseParamInfo dataInfo, boolean isRetry) {
        // The id is the current time in milliseconds. A second retryable send in the same
        // millisecond gets the same key and replaces the stored payload.
        String messageId = String.valueOf(System.currentTimeMillis());
        dataInfo.setMessageid(messageId) ;
        String jsonData = JSON.toJSONString(dataInfo);
        if (isRetry) {
            // Stored before sending, so the payload stays pending even when the send fails or
            // there is no client.
            mRetryDataMap.put(messageId, jsonData);
        }
        sendData(jsonData);
    }

    /**
     * Resends each pending payload unchanged, keeping its original message id, so a later reply
     * still clears it. Nothing is removed here.
     */
    public void sendRetryData() {
        for (Map.Entry<String, String> entry : mRetryDataMap.entrySet()) {
            sendData(entry.getValue());
        }
    }

    public boolean isOpen() {
        return (mSceneWebSocketClient != null && mSceneWebSocketClient.isOpen());
    }

    public void destroyClient() {
        if (mSceneWebSocketClient != null) {
            mSceneWebSocketClient.close();
            mSceneWebSocketClient = null;
        }
    }

    /**
     * With no client the payload is silently skipped. Any send exception drops the client, so
     * isOpen() then returns false.
     */
    private void sendData(String jsonData) {
        try {
            if (mSceneWebSocketClient != null) {
                // The payload may carry the login session, so only its size is logged
                BLLog.i(TAG, " send Message, length:" + jsonData.length());
                mSceneWebSocketClient.send(jsonData);
            }
        } catch (Exception e) {
            BLLog.e(TAG,e.getMessage(),e);
            e.printStackTrace();
            destroyClient();
        }
    }

    /**
     * Each non-null field of UserHeadParam becomes a header named after the field, with its value
     * as a string. If reflection fails partway, the headers added so far are kept.
     */
    private HashMap<String, String> initDefaultHeader() {
        UserHeadParam userHeadParam = new UserHeadParam();
        userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        userHeadParam.setLicenseid(BLLet.getLicenseId());
        HashMap<String, String> header = new HashMap<String, String>();
        try {
            for (Field field : DataParseUtils.getFields(userHeadParam.getClass(), Object.class)) {
                field.setAccessible(true);
                if (field.get(userHeadParam) != null) {
                    header.put(field.getName(), String.valueOf(field.get(userHeadParam)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        header.put("language", BLCommonUtils.getLanguage());
        header.put("Origin", "https://" + Uri.parse(mUrl).getHost());
        return header;
    }

    /**
     * An inner, non-static class, so its callbacks read and change the factory's listener, retry
     * map and client fields.
     */
    private class SceneWebSocketClient extends WebSocketClient {

        private SceneWebSocketClient(URI serverUri, Map<String, String> httpHeaders) {
            super(serverUri, httpHeaders);
        }

        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            BLLog.i(TAG, " onOpen:" + String.format("[Welcome：%s]", this.getURI()));
            if (mtListener != null) {
                mtListener.onOpen();
            }
        }

        @Override
        public void onMessage(String message) {
            BLLog.i(TAG, " onMessage Received:" + message);
            if (!TextUtils.isEmpty(message)) {
                // Replies without a message id are dropped before the listener sees them, so they
                // never clear retry entries.
                WBBaseResult wbBaseResult = JSON.parseObject(message, WBBaseResult.class);
                if (wbBaseResult == null || wbBaseResult.getMessageid() == null) {
                    return;
                }
                mRetryDataMap.remove(wbBaseResult.getMessageid());
                if (mtListener != null) {
                    mtListener.onMessage(wbBaseResult);
                }
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            BLLog.i(TAG, " onClose->code:" + code + ", reason:" + reason + ", remote:" + remote);
            // The listener is told first. For close codes other than 1006 and 1002 the client
            // reference is kept, so createClient keeps returning early until destroyClient is
            // called.
            if (mtListener != null) {
                mtListener.onClose(code);
            }
            // Abnormal closure or protocol error: drop the client so a new one can be created
            if ( code == 1006 || code == 1002) {
                destroyClient();
            }
        }

        @Override
        public void onError(Exception e) {
            BLLog.e(TAG,e.getMessage(),e);
            e.printStackTrace();
            destroyClient();
        }
    }

    /**
     * The callbacks run on the websocket library's thread, not the Android main thread.
     */
    public interface OnWebSocketClientListener {

        void onOpen();

        void onMessage(WBBaseResult result);

        void onClose(int status);

    }
}
