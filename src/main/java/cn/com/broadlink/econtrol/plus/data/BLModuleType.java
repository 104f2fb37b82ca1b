package cn.com.broadlink.econtrol.plus.data;

/**
 * Module types (BLModuleInfo.type, the cloud's moduletype) and module flags. The numbers are the
 * ones the app compares against: 3 device, 5 scene, 10 air conditioner, 14 channel control
 * centre, 15 to 17 line switches, 18/19/21/22 curtains and lamps, 20 custom RF remote, 24/25 the
 * brand-matched IR panels of ConfigHelper.
 */
public class BLModuleType {

    /** A Wi-Fi device whose icon follows its power state (smart plug). */
    public static final int T_SP = 1;

    /** A device module: a Wi-Fi device (no subDevId) or a gateway sub-device (with subDevId). */
    public static final int T_DEVICE = 3;

    /** A scene: a list of device commands (BLModuleDevInfo rows). */
    public static final int T_SCENE = 5;

    /** IR air conditioner with a cloud code set (BLCloudAcInfo state, ModuleRelationInfo code). */
    public static final int T_RM_AC = 10;

    /**
     * TV channel control centre: each button is a channel whose extend string lists the digit
     * buttons of the set-top-box module named by its ModuleRelationInfo.
     */
    public static final int T_CTRL_CENTRE = 14;

    /** RF wall switch, one line (buttons line_N_on / line_N_off). */
    public static final int T_RM_LINE_SWITCH_1 = 15;

    /** RF wall switch, two lines (also all_on / all_off). */
    public static final int T_RM_LINE_SWITCH_2 = 16;

    /** RF wall switch, three lines (also all_on / all_off). */
    public static final int T_RM_LINE_SWITCH_3 = 17;

    /** RF curtain (buttons on / off). */
    public static final int T_RM_CURTAIN = 18;

    /** RF lamp (buttons on / off). */
    public static final int T_RM_LAMP = 19;

    /** Custom (self-defined) RF remote, product category 304. */
    public static final int T_RM_CUSTOM = 20;

    /** Second RF lamp kind (buttons on / off). */
    public static final int T_RM_LAMP_2 = 21;

    /** Second RF curtain kind (buttons on / off). */
    public static final int T_RM_CURTAIN_2 = 22;

    /** Brand-matched IR TV panel, product category 53. */
    public static final int T_RM_TV = 24;

    /** Brand-matched IR set-top-box panel, product category 52. */
    public static final int T_RM_STB = 25;

    /** Module flag: hidden from the home page (0 shows it). */
    public static final int FLAG_HIDDEN = 2;

    /** IR/RF modules that have an on/off command (the "switch everything" voice command). */
    public static final int[] SWITCH_MODULE_TYPES = {T_RM_AC, T_RM_LINE_SWITCH_1, T_RM_LINE_SWITCH_2,
            T_RM_LINE_SWITCH_3, T_RM_CURTAIN, T_RM_LAMP, T_RM_LAMP_2, T_RM_CURTAIN_2};

    private static final int[] RM_MODULE_TYPES = {T_RM_AC, T_CTRL_CENTRE, T_RM_LINE_SWITCH_1,
            T_RM_LINE_SWITCH_2, T_RM_LINE_SWITCH_3, T_RM_CURTAIN, T_RM_LAMP, T_RM_CUSTOM, T_RM_LAMP_2,
            T_RM_CURTAIN_2, T_RM_TV, T_RM_STB};

    /** True for a module that an RM (IR/RF remote) device sends codes for. */
    public static boolean isRmModule(int type) {
        for (int rmType : RM_MODULE_TYPES) {
            if (rmType == type) {
                return true;
            }
        }
        return false;
    }
}
