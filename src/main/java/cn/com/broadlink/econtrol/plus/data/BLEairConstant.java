package cn.com.broadlink.econtrol.plus.data;

/**
 * The A1 environment sensor's condition types.
 */
public class BLEairConstant {

    /** Every sensor type, in list order. */
    public static final int[] EAIRS = {0, 1, 2, 3, 4};
}
