package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;

/**
 * Unit conversions.
 */
public final class BLConvertUtils {

    private BLConvertUtils() {
    }

    public static int dip2px(Context context, float dp) {
        return BLCommonUtils.dip2px(context, dp);
    }
}
