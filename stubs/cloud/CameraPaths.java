/*
 * Part of the app server stand-in (CloudServer): the EZVIZ cameras of a family, as the app's
 * CameraAccessTokenHelper asks for them - the family's camera sub-account token
 * (/appfront/v1/ezcamera/token/query), binding a camera to the family's sub-account
 * (/appfront/v1/ezcamera/device/add) and unbinding it (/appfront/v1/ezcamera/device/delete).
 * The camera platform it asks whether a serial exists and is online is the EZVIZ SDK stand-in's
 * (com.videogo.openapi.EZOpenSDK), where a camera exists once the app has configured its Wi-Fi.
 * Answers carry the camera cloud's code as a string ("code") beside the server's error.
 */
package cloud;

import com.alibaba.fastjson.JSONObject;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class CameraPaths {

    /** A sub-account token lives a week (the camera cloud's span), in milliseconds. */
    static final long TOKEN_LIFE = 7L * 24 * 60 * 60 * 1000;

    private static final class SubAccount {
        final String accountId = UUID.randomUUID().toString().replace("-", "");
        String token;
        long expireTime;
    }

    private final CloudServer mServer;
    /** Family id -> its camera sub-account. */
    private final Map<String, SubAccount> mAccounts = new HashMap<>();
    /** Camera serial -> the family it is bound to. */
    private final Map<String, String> mBound = new HashMap<>();

    private CameraPaths(CloudServer server) {
        mServer = server;
    }

    static void register(CloudServer server) {
        CameraPaths paths = new CameraPaths(server);
        server.handle("/appfront/v1/ezcamera/token/query", paths::token);
        server.handle("/appfront/v1/ezcamera/device/add", paths::addDevice);
        server.handle("/appfront/v1/ezcamera/device/delete", paths::deleteDevice);
    }

    /** The family's sub-account token; a new one when it has none or it has expired. */
    private JSONObject token(CloudServer.Request request) {
        String familyId = request.param("familyid") != null ? request.param("familyid") : request.headers.getFirst("familyid");
        if (mServer.families.familyOf(request.userId, familyId) == null) {
            return CloudServer.error(-1, "no such family");
        }
        SubAccount account = mAccounts.computeIfAbsent(familyId, id -> new SubAccount());
        long now = System.currentTimeMillis();
        if (account.token == null || account.expireTime <= now) {
            account.token = "at." + UUID.randomUUID().toString().replace("-", "");
            account.expireTime = now + TOKEN_LIFE;
        }
        JSONObject data = new JSONObject();
        data.put("familyid", familyId);
        data.put("accessToken", account.token);
        data.put("accountId", account.accountId);
        data.put("expireTime", account.expireTime);
        JSONObject answer = CloudServer.ok();
        answer.put("data", data);
        return answer;
    }

    /**
     * Binds the camera to the family: the token must be the family's live one, the camera must
     * exist on the platform and be online; a camera bound to this family already is 20017, to
     * another family 20019.
     */
    private JSONObject addDevice(CloudServer.Request request) {
        JSONObject body = request.json();
        String familyId = request.headers.getFirst("familyid");
        String check = checkAccount(request.userId, familyId, body.getString("accesstoken"));
        if (check != null) {
            return cameraError(check, "the access token is not valid");
        }
        String serial = body.getString("deviceserial");
        EZDeviceInfo info;
        try {
            info = EZOpenSDK.getInstance().getDeviceInfo(serial);
        } catch (BaseException e) {
            return cameraError("20002", "the device does not exist");
        }
        if (info.getStatus() != 1) {
            return cameraError("20007", "the device is offline");
        }
        String boundTo = mBound.get(serial);
        if (familyId.equals(boundTo)) {
            return cameraError("20017", "the device is already added");
        }
        if (boundTo != null) {
            return cameraError("20019", "the device is in another family");
        }
        mBound.put(serial, familyId);
        return CloudServer.ok();
    }

    /** Unbinds the camera from the family; 20018 when the family does not hold it. */
    private JSONObject deleteDevice(CloudServer.Request request) {
        JSONObject body = request.json();
        String familyId = request.headers.getFirst("familyid");
        String check = checkAccount(request.userId, familyId, body.getString("accesstoken"));
        if (check != null) {
            return cameraError(check, "the access token is not valid");
        }
        String serial = body.getString("deviceserial");
        if (serial == null || !familyId.equals(mBound.get(serial))) {
            return cameraError("20018", "the family does not hold this device");
        }
        mBound.remove(serial);
        return CloudServer.ok();
    }

    /** Null when the user's family holds this live token, else the camera cloud's code. */
    private String checkAccount(String userId, String familyId, String token) {
        if (mServer.families.familyOf(userId, familyId) == null) {
            return "10001";
        }
        SubAccount account = mAccounts.get(familyId);
        if (account == null || token == null || !token.equals(account.token)) {
            return "10002";
        }
        return account.expireTime > System.currentTimeMillis() ? null : "10002";
    }

    private static JSONObject cameraError(String code, String msg) {
        JSONObject answer = CloudServer.error(-1, msg);
        answer.put("code", code);
        return answer;
    }
}
