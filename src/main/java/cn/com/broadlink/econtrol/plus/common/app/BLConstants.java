package cn.com.broadlink.econtrol.plus.common.app;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * App-wide constants and flags.
 */
public final class BLConstants {

    /**
     * The Bluetooth lock's factory ("super") virtual key that wraps the temporary key while a lock
     * is set up. A placeholder of the protocol's 16 bytes; the real key is the lock maker's.
     */
    public static final byte[] default_surper_virtualkey = "LOCK_KEY_PLHOLDR".getBytes(StandardCharsets.US_ASCII);

    /**
     * Where the current family's linkages are kept: true on the family's gateway (private),
     * false in the cloud. Set when the linkage list is loaded.
     */
    public static boolean isPrivateLinkage;

    private BLConstants() {
    }

    /**
     * EZVIZ camera values kept in a device's extend JSON.
     */
    public static final class EZCameraConstants {
        /** The key of the camera's serial number in the device's extend JSON. */
        public static final String EXTEND_SN = "ezCameraSn";

        private EZCameraConstants() {
        }

        /** The camera serial number stored in the device's extend JSON; null when there is none. */
        public static String getExtendSn(String did, String extend) {
            if (extend == null || extend.isEmpty()) {
                return null;
            }
            try {
                String sn = new JSONObject(extend).optString(EXTEND_SN, null);
                return sn == null || sn.isEmpty() ? null : sn;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
