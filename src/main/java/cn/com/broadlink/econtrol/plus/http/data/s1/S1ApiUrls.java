package cn.com.broadlink.econtrol.plus.http.data.s1;

/**
 * Addresses of the S1 kit's requests. They are keyed by the SDK licence id, which
 * {@link #init(String)} keeps; nothing in the app builds an S1 address from it yet.
 */
public class S1ApiUrls {

    private static String mLicenseId;

    public static void init(String licenseId) {
        mLicenseId = licenseId;
    }
}
