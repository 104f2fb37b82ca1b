/*
 * Stand-in for the vendor's app server (see CloudServer): the account paths the app's own code
 * calls. Verification codes are those the SDK stand-in's account service issued
 * (cn.com.broadlink.account.BLAccount), as the real server and account service share their users.
 */
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.BLAccountEncryptAPI;
import cn.com.broadlink.base.BLCommonTools;

final class AccountPaths {

    private AccountPaths() {
    }

    static void register(CloudServer server) {
        // AccountDelPresenter.checkVerifyCode: headers "timestamp" (seconds) and "token"
        // (MD5 of the JSON and the body secret); the body is the JSON, AES-encrypted with the key
        // MD5(timestamp + token secret). Answers a BLBaseResult.
        server.handle("/account/checkverifycode", request -> {
            String timestamp = request.headers.getFirst("timestamp");
            String token = request.headers.getFirst("token");
            if (timestamp == null || token == null) {
                return CloudServer.error(-1, "timestamp and token are required");
            }
            byte[] key = BLCommonTools.parseStringToByte(
                    BLCommonTools.md5(timestamp + BLAccountEncryptAPI.a().blAccountTokenEncrypt()));
            String json = new String(decrypt(key, request.data), StandardCharsets.UTF_8);
            if (!token.equals(BLCommonTools.md5(json + BLAccountEncryptAPI.a().blAccountBodyEncrypt()))) {
                return CloudServer.error(-1, "token does not sign the body");
            }
            JSONObject param = JSON.parseObject(json);
            String account = "email".equals(param.getString("type")) ? param.getString("email") : param.getString("phone");
            if (!"destroycode".equals(param.getString("codetype"))) {
                return CloudServer.error(-1, "unknown code type");
            }
            if (!BLAccount.isDestroyCode(account, param.getString("code"))) {
                return CloudServer.error(-1007, "wrong verification code");
            }
            return CloudServer.ok();
        });

        // AccountDelPresenter.deleteAllFamilyData (AppCommonService): the body is a JSON string,
        // the Base64 of the account (email or phone), the removal code, company id and code type;
        // the caller is the "userid" header. Every family the caller administers is deleted.
        // Answers a BaseResult.
        server.handle("/appfront/v1/family/alldata/delete", request -> {
            if (request.userId == null || request.headers.getFirst("loginsession") == null) {
                return CloudServer.error(-1009, "not signed in");
            }
            String encoded = JSON.parseObject(new String(request.data, StandardCharsets.UTF_8), String.class);
            JSONObject param = JSON.parseObject(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
            String account = param.containsKey("email") ? param.getString("email") : param.getString("phone");
            if (!"destroycode".equals(param.getString("codetype"))) {
                return CloudServer.error(-1, "unknown code type");
            }
            if (!BLAccount.isDestroyCode(account, param.getString("code"))) {
                return CloudServer.error(-1007, "wrong verification code");
            }
            server.families.deleteFamiliesOf(request.userId);
            return CloudServer.ok();
        });
    }

    /** AES-128/CBC with a zero IV, as the app encrypts; the zero fill at the end is dropped. */
    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            byte[] plain = cipher.doFinal(data);
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return Arrays.copyOf(plain, end);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("the body does not decrypt", e);
        }
    }
}
