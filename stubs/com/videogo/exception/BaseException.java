// Stand-in for the EZVIZ camera SDK's BaseException, for this JVM (Robolectric) build only.
package com.videogo.exception;

/** A failed SDK call: a message and the numeric error code the app switches on. */
public class BaseException extends Exception {

    private final int errorCode;

    public BaseException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
