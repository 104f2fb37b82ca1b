// Stand-in for the Aliyun push SDK's CommonCallback, for this JVM (Robolectric) build only.
package com.alibaba.sdk.android.push;

/** Result of a push-service call: success with a response, or failure with an error code and message. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
