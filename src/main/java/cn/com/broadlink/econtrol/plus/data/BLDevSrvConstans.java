package cn.com.broadlink.econtrol.plus.data;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Product categories read from a profile's services ("srvs"). Each service is
 * "firstCategory.category.protocol", e.g. "1.2.101" for an RM remote on protocol 101; a device's
 * category is the one of its first service.
 */
public class BLDevSrvConstans {

    /** Smart plugs and switches (a "pwr" interface). */
    public static final String CATEGORY_SP = "1";

    /** RM universal remotes: send IR/RF codes for their IR and RF appliance modules. */
    public static final String CATEGORY_RM = "2";

    /** Gateways with sub-devices. */
    public static final String CATEGORY_GATEWAY = "3";

    /** IR air conditioner, added under an RM (module type 10). */
    public static final String CATEGORY_IR_AC = "40";

    /** IR set-top box, added under an RM (module type 25). */
    public static final String CATEGORY_IR_STB = "52";

    /** IR TV, added under an RM (module type 24). */
    public static final String CATEGORY_IR_TV = "53";

    /** Self-defined RF remote, added under an RM (module type 20). */
    public static final String CATEGORY_RF_CUSTOM = "304";

    /** RF curtain, added under an RM through its brand list. */
    public static final String CATEGORY_RF_CURTAIN = "305";

    /** RF lamp, added under an RM through its brand list. */
    public static final String CATEGORY_RF_LAMP = "306";

    /** RF wall switch, added under an RM through its brand list. */
    public static final String CATEGORY_RF_SWITCH = "307";

    private static final List<String> CUSTOM_COMMON_CATEGORIES = Arrays.asList(CATEGORY_RF_CURTAIN,
            CATEGORY_RF_LAMP, CATEGORY_RF_SWITCH);

    private static final List<String> RM_CLOUD_IR_CATEGORIES = Arrays.asList(CATEGORY_IR_AC,
            CATEGORY_IR_STB, CATEGORY_IR_TV, CATEGORY_RF_CUSTOM, CATEGORY_RF_CURTAIN, CATEGORY_RF_LAMP,
            CATEGORY_RF_SWITCH);

    /** Interfaces a linkage (IFTTT rule) can trigger on or set. */
    private static final List<String> IFTTT_INTERFACES = Arrays.asList(BLDevInterfacer.ITF_PWR,
            BLDevInterfacer.ITF_ENV_TEMP, BLDevInterfacer.RM_SENSOR_TEMP, BLDevInterfacer.RM_SENSOR_HUM);

    /** The first field of a service ("1" of "1.2.101"); empty when missing. */
    public static String getDevFirstCategory(String srv) {
        return field(srv, 0);
    }

    /** The category field of a service ("2" of "1.2.101"); empty when missing. */
    public static String getDevCategory(String srv) {
        return field(srv, 1);
    }

    /** The category of the first service; empty when there is none. */
    public static String getDevCategory(List<String> srvs) {
        if (srvs == null || srvs.isEmpty()) {
            return "";
        }
        return getDevCategory(srvs.get(0));
    }

    /** The protocol of each service ("101" of "1.2.101"), each once, in service order. */
    public static List<String> getDevProtocols(List<String> srvs) {
        List<String> protocols = new ArrayList<>();
        if (srvs != null) {
            for (String srv : srvs) {
                String protocol = field(srv, 2);
                if (!TextUtils.isEmpty(protocol) && !protocols.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
        }
        return protocols;
    }

    public static boolean isRMCategory(List<String> srvs) {
        return CATEGORY_RM.equals(getDevCategory(srvs));
    }

    public static boolean isSPCategory(List<String> srvs) {
        return CATEGORY_SP.equals(getDevCategory(srvs));
    }

    /** True when the profile describes a gateway. */
    public static boolean isGetway(BLDevProfileInfo profile) {
        return profile != null && CATEGORY_GATEWAY.equals(getDevCategory(profile.getSrvs()));
    }

    /** True when the product's profile describes a gateway; false without a profile. */
    public static boolean isGetway(String pid) {
        return isGetway(BLProfileTools.queryProfileInfoByPid(pid));
    }

    /** True when the product's profile describes an RM remote; false without a profile. */
    public static boolean isRMDevice(String pid) {
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(pid);
        return profile != null && isRMCategory(profile.getSrvs());
    }

    /** True for an IR/RF appliance product that is added as a module of an RM. */
    public static boolean isRMColudIRCodeDeviceCategory(BLDevProfileInfo profile) {
        return profile != null && RM_CLOUD_IR_CATEGORIES.contains(getDevCategory(profile.getSrvs()));
    }

    /** True for the RF appliance categories set up through the common brand list. */
    public static boolean isCustomCommonCategory(String category) {
        return CUSTOM_COMMON_CATEGORIES.contains(category);
    }

    /** The category's icon on the app server, the same root as product icons. */
    public static String getIconPathByCategoryId(String category) {
        return BLCommonUtils.dnaKitIconUrl("/category/icon/" + category + ".png");
    }

    /** True when the interfaces include one a linkage can use (power, temperature, humidity). */
    public static boolean isIFTTTCategory(List<String> intfs) {
        if (intfs != null) {
            for (String intf : intfs) {
                if (IFTTT_INTERFACES.contains(intf)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the device reports a battery percentage ("battery" interface). */
    public static boolean isSupportBatteryPercent(BLDevProfileInfo profile) {
        return hasInterface(profile, BLDevInterfacer.BATTERY);
    }

    /** True when the device reports a battery level ("batterylevel" interface). */
    public static boolean isSupportBatteryLevel(BLDevProfileInfo profile) {
        return hasInterface(profile, BLDevInterfacer.BATTERY_LEVEL);
    }

    /** True for a device on Wi-Fi itself, not a gateway sub-device; false without a profile. */
    public static boolean isWiFi(BLDevProfileInfo profile) {
        return profile != null && profile.getIssubdev() != 1;
    }

    private static boolean hasInterface(BLDevProfileInfo profile, String intf) {
        if (profile == null || profile.getSuids() == null) {
            return false;
        }
        for (BLDevSuidInfo suid : profile.getSuids()) {
            if (suid != null && suid.getIntfsList().contains(intf)) {
                return true;
            }
        }
        return false;
    }

    private static String field(String srv, int index) {
        if (srv == null) {
            return "";
        }
        String[] fields = srv.split("\\.");
        return index < fields.length ? fields[index] : "";
    }
}
