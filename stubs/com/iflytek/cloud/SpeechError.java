// Stand-in for the iFlytek speech SDK's SpeechError, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

/** A failed speech operation: an error code and a description. */
public class SpeechError extends Exception {

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The description, followed by the code when withCode is true. */
    public String getPlainDescription(boolean withCode) {
        String text = getMessage() == null ? "" : getMessage();
        return withCode ? text + " (error code " + errorCode + ")" : text;
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
