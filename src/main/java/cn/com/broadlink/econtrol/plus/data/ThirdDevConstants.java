package cn.com.broadlink.econtrol.plus.data;

/**
 * Constants of third-party devices (EZVIZ cameras) checked against the vendor's cloud.
 */
public class ThirdDevConstants {

    /** The cloud's check status of a third-party device's serial number. */
    public static final class Validity {

        /** Unknown to the cloud: it may still be configured. */
        public static final int UNKNOWN = 0;

        /** Known and allowed. */
        public static final int ENABLE = 1;

        /** Known and not allowed: configuration stops. */
        public static final int UNABLE = 2;

        private Validity() {
        }
    }
}
