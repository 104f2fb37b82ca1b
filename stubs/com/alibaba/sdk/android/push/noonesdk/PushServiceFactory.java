// Stand-in for the Aliyun push SDK's PushServiceFactory, for this JVM (Robolectric) build only.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

/** Holds the one in-memory push service of the process; {@link #init} must come first. */
public final class PushServiceFactory {

    private static CloudPushService service;

    private PushServiceFactory() {
    }

    public static synchronized void init(Context context) {
        if (service == null) {
            service = new CloudPushService(context == null ? null : context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    /** The service made by {@link #init}; before init it is one that fails every registration. */
    public static synchronized CloudPushService getCloudPushService() {
        return service != null ? service : new CloudPushService(null);
    }
}
