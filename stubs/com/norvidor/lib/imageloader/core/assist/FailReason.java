// Stand-in for the image loader's FailReason, for this JVM (Robolectric) build only.
package com.norvidor.lib.imageloader.core.assist;

/** Why an image could not be displayed: a kind and the underlying cause (may be null). */
public class FailReason {

    public enum FailType {
        /** The image could not be downloaded. */
        NETWORK_DENIED,
        /** The file could not be read (missing, or no URI). */
        IO_ERROR,
        /** The data is not an image. */
        DECODING_ERROR
    }

    private final FailType type;
    private final Throwable cause;

    public FailReason(FailType type, Throwable cause) {
        this.type = type;
        this.cause = cause;
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }
}
