// Stand-in for the iFlytek speech SDK's ErrorCode, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

public final class ErrorCode {

    public static final int SUCCESS = 0;

    private ErrorCode() {
    }
}
