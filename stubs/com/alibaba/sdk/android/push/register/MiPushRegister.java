// Stand-in for the Aliyun push SDK's Xiaomi offline-channel registrar, for this JVM (Robolectric) build
// only. There is no Xiaomi channel here: the call only records that the app asked for it.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class MiPushRegister {

    private static volatile String registeredAppId;

    private MiPushRegister() {
    }

    public static void register(Context context, String appId, String appKey) {
        if (context != null && appId != null && appKey != null) {
            registeredAppId = appId;
        }
    }
}
