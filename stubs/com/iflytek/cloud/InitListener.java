// Stand-in for the iFlytek speech SDK's InitListener, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

/** Told, on the main looper after creation, whether a recognizer/synthesizer is ready (ErrorCode.SUCCESS). */
public interface InitListener {
    void onInit(int code);
}
