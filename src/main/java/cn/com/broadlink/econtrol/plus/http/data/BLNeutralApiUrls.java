package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Addresses of the licence-keyed (neutral brand) requests. {@link #init(String)} keeps the SDK
 * licence id; nothing in the app builds one of these addresses from it yet.
 */
public class BLNeutralApiUrls {

    private static String mLicenseId;

    public static void init(String licenseId) {
        mLicenseId = licenseId;
    }
}
