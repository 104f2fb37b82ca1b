package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Addresses on the app server. {@link #init(String)} takes the bare host name (no scheme, e.g.
 * "example.com" or "127.0.0.1:8443") and every URL is https on that host. The static fields are
 * recomputed by init and are null before it runs; the methods of the nested classes build their
 * URL from the current host on each call.
 */
public class BLApiUrls {

    /** Folder of the linkage service; LINKAGE_* and BASE_LINKAGE build on it. */
    private static final String LINKAGE_PATH = "/appfront/v1/linkage/";

    private static String mHost;

    /** Root of the app server, no trailing slash; callers append "/..." paths. */
    public static String BASE_APP_MANAGE;

    /** Root that server-relative family icon paths (starting with "/") are appended to. */
    public static String BASE_FAMILY_URL;

    /** Root that IR code download paths are joined to (see RmCodeDownIoadInfo). */
    public static String CLOUD_NEW_BASE;

    /** Linkage service folder, with a trailing slash; the web pages' interface names are appended. */
    public static String BASE_LINKAGE;

    /** Queries the user's latest push messages and whether they were read. */
    public static String NOTIFY_PUSH_QUEYR;

    /** Privacy notice page, shown in a web view. */
    public static String PRIVACY_NOTICE;

    /** User agreement page, shown in a web view. */
    public static String USER_AGREEMENT;

    /** Support and feedback page, shown in a web view. */
    public static String BL_SUPPORT_FEEDBACK;

    /** The product cloud's page of the products a device can be added as, shown in a Cordova web view. */
    public static String PRODUCT_LIST_PAGE;

    public static void init(String host) {
        mHost = host;
        BASE_APP_MANAGE = url("");
        BASE_FAMILY_URL = url("");
        CLOUD_NEW_BASE = url("");
        BASE_LINKAGE = url(LINKAGE_PATH);
        NOTIFY_PUSH_QUEYR = url("/appfront/v1/pushmsg/query");
        PRIVACY_NOTICE = url("/h5/privacy");
        USER_AGREEMENT = url("/h5/agreement");
        BL_SUPPORT_FEEDBACK = url("/h5/feedback");
        PRODUCT_LIST_PAGE = url("/h5/products.html");
    }

    private static String url(String path) {
        return String.format("https://%s%s", mHost, path);
    }

    /**
     * Family, module and linkage requests (POST, AES body, signed header).
     */
    public static class Family {

        /** Adds a module (scene) to the family. */
        public static String ADD_MODULE() {
            return url("/appfront/v1/family/module/add");
        }

        /** Modifies a module. */
        public static String EDIT_MODULE() {
            return url("/appfront/v1/family/module/modify");
        }

        /** Modifies a module together with the room it is in. */
        public static String EDIT_MODULE_INFO_AND_ROOM() {
            return url("/appfront/v1/family/module/modifywithroom");
        }

        /** Changes a module's flag. */
        public static String EDIT_MODULE_FLAG() {
            return url("/appfront/v1/family/module/modifyflag");
        }

        /** Uploads a picture (multipart) and returns its path. */
        public static String ADD_PIC() {
            return url("/appfront/v1/family/pic/upload");
        }

        /** Uploads a new family icon (multipart). */
        public static String EDIT_FAMILY_ICON() {
            return url("/appfront/v1/family/icon/modify");
        }

        /** Queries the members of a family. */
        public static String FAMILY_NUM_QUERY() {
            return url("/appfront/v1/family/member/query");
        }

        /** Queries which of the given devices still need to be configured. */
        public static String GET_CONFIG_DEVICE_LIST() {
            return url("/appfront/v1/family/configdev/query");
        }

        /** Reads one key of the user's private data in a family. */
        public static String GET_USER_PRIVATE_DAT() {
            return url("/appfront/v1/family/userprivatedata/query");
        }

        /** Reads the family that a QR code invites to. */
        public static String REQUEST_QRCODE_FAMILY_INFO() {
            return url("/appfront/v1/family/qrcode/query");
        }

        public static String LINKAGE_ADD() {
            return url(LINKAGE_PATH + "add");
        }

        public static String LINKAGE_UPDATE() {
            return url(LINKAGE_PATH + "update");
        }

        public static String LINKAGE_DELETE() {
            return url(LINKAGE_PATH + "delete");
        }

        public static String LINKAGE_QUERY() {
            return url(LINKAGE_PATH + "query");
        }
    }

    public static class APPFRONT {

        /** Queries one product of the product cloud by its pid: name, model, icon, profile. */
        public static String PRODUCT_INFO_QUERY() {
            return url("/appfront/v1/product/info/query");
        }

        /** Queries the notification templates of device categories. */
        public static String QUERY_TEMPLATE_URL() {
            return url("/appfront/v1/notification/template/query");
        }
    }

    /** Device firmware versions published on the app server. */
    public static class Firmware {

        /** The firmware versions of a device type (POST devicetype). */
        public static String VERSION_QUERY() {
            return url("/appfront/v1/firmware/version/query");
        }
    }

    public static class AppManager {

        /** Locates the phone (country, province, city) from its request. */
        public static String GET_LOCATE() {
            return url("/appfront/v1/location/query");
        }
    }

    /**
     * Camera (EZVIZ) account and device binding, through the app server.
     */
    public static class EzCameraUrl {

        /** Gets the camera sub-account access token; callers append the query string. */
        public static String URL_SUB_ACCOUNT_TOKEN() {
            return url("/appfront/v1/ezcamera/token/query");
        }

        /** Binds a camera to the account. */
        public static String URL_ADD_DEV() {
            return url("/appfront/v1/ezcamera/device/add");
        }

        /** Unbinds a camera from the account. */
        public static String URL_DEL_DEV() {
            return url("/appfront/v1/ezcamera/device/delete");
        }

        /** Checks third-party device serials (a camera's) against the family: status and MAC per serial. */
        public static String URL_THIRD_DEV_CHECK() {
            return url("/appfront/v1/thirddev/check");
        }
    }

    /**
     * IR code cloud: areas and set-top box providers.
     */
    public static class IrdaAPI {

        /** Lists provinces or cities, chosen by the body's "type" (getprovince / getcity). */
        public static String CLOUD_PROVINCES_LIST() {
            return url("/appfront/v1/ircode/area/query");
        }

        /** Lists the set-top box providers of a province and city. */
        public static String CLOUD_PROVIDERS_LIST() {
            return url("/appfront/v1/ircode/stbprovider/query");
        }

        /** The code tree (hot ids, ids without byte pattern, match tree) of a device type's brand. */
        public static String CLOUD_IRCODE_TREE() {
            return url("/appfront/v1/ircode/tree/query");
        }

        /** One IR code by id: its key functions. */
        public static String CLOUD_IRCODE_INFO() {
            return url("/appfront/v1/ircode/code/query");
        }

        /** The brands of a device type. */
        public static String CLOUD_BRAND_LIST() {
            return url("/appfront/v1/ircode/brand/query");
        }

        /** Where one code library (RMIrDateDownLoadParam's irid) is downloaded from. */
        public static String CLOUD_IRCODE_DOWNLOAD() {
            return url("/appfront/v1/ircode/download/query");
        }
    }
}
