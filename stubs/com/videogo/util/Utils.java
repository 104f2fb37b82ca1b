// Stand-in for the EZVIZ camera SDK's Utils, for this JVM (Robolectric) build only.
package com.videogo.util;

import android.content.Context;
import android.widget.Toast;

public final class Utils {

    private Utils() {
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /** The text of resId followed by the error code, e.g. "Play failed (400034)". */
    public static String getErrorTip(Context context, int resId, int errorCode) {
        String text = context != null ? context.getString(resId) : "";
        return text + " (" + errorCode + ")";
    }
}
