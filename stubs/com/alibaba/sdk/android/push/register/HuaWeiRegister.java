// Stand-in for the Aliyun push SDK's Huawei offline-channel registrar, for this JVM (Robolectric) build
// only. There is no Huawei channel here: the call only records that the app asked for it.
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public final class HuaWeiRegister {

    private static volatile boolean registered;

    private HuaWeiRegister() {
    }

    public static void register(Context context) {
        if (context != null) {
            registered = true;
        }
    }
}
