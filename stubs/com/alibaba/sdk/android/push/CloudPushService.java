// Stand-in for the Aliyun push SDK's CloudPushService, for this JVM (Robolectric) build only.
// A push server is a server: this in-memory stand-in registers the device (a device id is made at
// registration) and answers through the callback; nothing is ever pushed.
package com.alibaba.sdk.android.push;

import android.content.Context;

import java.util.UUID;

public class CloudPushService {

    private final Context appContext;
    private String deviceId;

    /** Made by {@link com.alibaba.sdk.android.push.noonesdk.PushServiceFactory}. */
    public CloudPushService(Context appContext) {
        this.appContext = appContext;
    }

    /** Registers this install with the (simulated) push server; the device id is made on first success. */
    public void register(Context context, CommonCallback callback) {
        if (context == null || appContext == null) {
            if (callback != null) {
                callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init(context) was not called with a context");
            }
            return;
        }
        synchronized (this) {
            if (deviceId == null) {
                String pkg = context.getPackageName() == null ? "" : context.getPackageName();
                deviceId = UUID.nameUUIDFromBytes((pkg + ":" + UUID.randomUUID()).getBytes())
                        .toString().replace("-", "");
            }
        }
        if (callback != null) {
            callback.onSuccess(deviceId);
        }
    }

    /** The id made at registration, or null before a successful {@link #register}. */
    public synchronized String getDeviceId() {
        return deviceId;
    }
}
