/*
 * Builds the request objects sent over the relay websocket, plus a receive dispatcher that
 * branches on message type and topic. Each static builder returns a fresh WBScopeParamInfo holding
 * a msgtype and, where needed, a topic and a data payload. The scene and device builders go
 * through two private helpers that differ only in the msgtype they pass ("sub", "unsub" or
 * "subreset"). Only the init message carries the user id and login session, in its scope.
 */
package cn.com.broadlink.econtrol.plus.websocket;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.websocket.data.BLEndpointInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataDeviceStatusInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataInitInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.DataSubscibeScene;
import cn.com.broadlink.econtrol.plus.websocket.data.DataSubscribeDeviceList;
import cn.com.broadlink.econtrol.plus.websocket.data.SubscribeDeviceInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.SubscribeFamilyInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.WBBaseResult;
import cn.com.broadlink.econtrol.plus.websocket.data.WBScopeInfo;
import cn.com.broadlink.econtrol.plus.websocket.data.WBScopeParamInfo;

import java.util.List;

public class WBMessageHandler {
    final static int SUCCESS = 0;

    public void parseReceiveData(WBBaseResult wbBaseResult) {
        if ("subresetk".equals(wbBaseResult.getMsgtype())) {

        } else if ("push".equals(wbBaseResult.getMsgtype())) {
            if ("devpush".equals(wbBaseResult.getTopic())) {

            } else if ("scenestatus".equals(wbBaseResult.getTopic())) {

            }
        } else if ("transit.opencontrolk".equals(wbBaseResult.getMsgtype())) {

        }
    }

    /**
     * Reads the user id and session from AppContents when called, so a message built before a
     * re-login still carries the old session. The relay rule is always "share".
     */
    public static WBScopeParamInfo sendInitData() {
        WBScopeInfo wbScopeInfo = new WBScopeInfo();
        wbScopeInfo.setUserid(AppContents.getUserInfo().getUserId());
        wbScopeInfo.setLoginsession(AppContents.getUserInfo().getSession());
        DataInitInfo dataInitInfo = new DataInitInfo();
        dataInitInfo.setRelayrule("share");
        WBScopeParamInfo wbScopeParamInfo = new WBScopeParamInfo();
        wbScopeParamInfo.setMsgtype("init");
        wbScopeParamInfo.setScope(wbScopeInfo);
        wbScopeParamInfo.setData(dataInitInfo);
        return wbScopeParamInfo;
    }


    /**
     * A ping has only a msgtype, with no scope, topic or data;
     * WebSocketClientFactory.sendSocketData adds the message id when it is sent.
     */
    public static WBScopeParamInfo sendPingData() {
        WBScopeParamInfo wbScopeParamInfo = new WBScopeParamInfo();
        wbScopeParamInfo.setMsgtype("ping");
        return wbScopeParamInfo;
    }

    /**
     * Each scene message names exactly one family; subscribing to several families takes one
     * message per family.
     */
    public static WBScopeParamInfo sendSubscribeSceneMessage(String familyId) {
        return sceneMessageSend("sub", familyId);
    }

    public static WBScopeParamInfo sendUnSubscribeSceneMessage(String familyId) {
        return sceneMessageSend("unsub", familyId);
    }

    public static WBScopeParamInfo sendSubscribeDeviceMessage(List<BLEndpointInfo> mEndpointDataList) {
        return deviceStatusMessageSend("sub", mEndpointDataList);
    }

    public static WBScopeParamInfo sendUnSubscribeDeviceMessage(List<BLEndpointInfo> mEndpointDataList) {
        return deviceStatusMessageSend("unsub", mEndpointDataList);
    }

    /**
     * "subreset" uses the same devpush topic and payload shape as sub and unsub, with every
     * endpoint in the given list.
     */
    public static WBScopeParamInfo sendSubscribeDeviceResetMessage(List<BLEndpointInfo> mEndpointDataList) {
        return deviceStatusMessageSend("subreset", mEndpointDataList);
    }

    private static WBScopeParamInfo sceneMessageSend(String msgtype, String familyId) {
        DataSubscibeScene sendData = new DataSubscibeScene();
        SubscribeFamilyInfo familyInfo = new SubscribeFamilyInfo();
        familyInfo.setFamilyId(familyId);
        // The family is appended to the list returned by getFamilyList(), so the payload holds
        // that single entry.
        sendData.getFamilyList().add(familyInfo);
        WBScopeParamInfo scopeParamInfo = new WBScopeParamInfo();
        scopeParamInfo.setMsgtype(msgtype);
        scopeParamInfo.setTopic("scenestatus");
        scopeParamInfo.setData(sendData);
        return scopeParamInfo;
    }

    /**
     * Builds one device entry per endpoint, in list order. An empty list gives a message with an
     * empty device list; a null list throws NullPointerException at the loop.
     */
    private static WBScopeParamInfo deviceStatusMessageSend(String msgtype, List<BLEndpointInfo> mEndpointDataList) {
        DataSubscribeDeviceList sendData = new DataSubscribeDeviceList();
        for (BLEndpointInfo blEndpointInfo : mEndpointDataList) {
            SubscribeDeviceInfo deviceInfo = new DataDeviceStatusInfo();
            deviceInfo.setEndpointId(blEndpointInfo.getEndpointId());
            deviceInfo.setGatewayId(blEndpointInfo.getGatewayId());
            // The endpoint's productId is sent under the field pid.
            deviceInfo.setPid(blEndpointInfo.getProductId());
            deviceInfo.setDevSession(blEndpointInfo.getDevSession());
            sendData.getDevList().add(deviceInfo);
        }
        WBScopeParamInfo scopeParamInfo = new WBScopeParamInfo();
        scopeParamInfo.setMsgtype(msgtype);
        scopeParamInfo.setTopic("devpush");
        scopeParamInfo.setData(sendData);
        return scopeParamInfo;
    }
}
