// Stand-in for the iFlytek speech SDK's SpeechUtility, for this JVM (Robolectric) build only.
// Holds the app id parameters; recognizers and synthesizers made before it exists fail to initialise.
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** Creates the process-wide utility from the app-id parameters; null when none are given. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (context == null || TextUtils.isEmpty(params)) {
            return null;
        }
        utility = new SpeechUtility(params);
        return utility;
    }

    static synchronized boolean isCreated() {
        return utility != null;
    }
}
