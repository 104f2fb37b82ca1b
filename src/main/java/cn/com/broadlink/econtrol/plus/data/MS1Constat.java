package cn.com.broadlink.econtrol.plus.data;

/**
 * Constants of the MS1 music player: the values of its "playsource" interface.
 */
public class MS1Constat {

    public static final int SOURCE_NET_RADIO = 1;
    public static final int SOURCE_TF_CARD = 2;
    public static final int SOURCE_USB = 3;
    public static final int SOURCE_BLUETOOTH = 4;
    public static final int SOURCE_AUX = 5;
    public static final int SOURCE_DLNA = 6;

    /**
     * The play sources in the order the source lists (m1_source_array, m1_source_v71_array) name
     * them: net radio, TF card, USB, Bluetooth, AUX in, DLNA.
     */
    public static final int[] SOURCE_ARRAY = {SOURCE_NET_RADIO, SOURCE_TF_CARD, SOURCE_USB,
            SOURCE_BLUETOOTH, SOURCE_AUX, SOURCE_DLNA};
}
