/* Stand-in for the vendor SDK's BLAccountEncryptAPI (not served by any registry), for this JVM
 * build: the account-service signing secrets, as placeholders like the app's own keys. */
package cn.com.broadlink.account;

public class BLAccountEncryptAPI {

    private static final BLAccountEncryptAPI INSTANCE = new BLAccountEncryptAPI();

    public static BLAccountEncryptAPI a() {
        return INSTANCE;
    }

    public String blAccountBodyEncrypt() {
        return "ACCOUNT_BODY_ENCRYPT_PLACEHOLDER";
    }

    public String blAccountTokenEncrypt() {
        return "ACCOUNT_TOKEN_ENCRYPT_PLACEHOLDER";
    }
}
