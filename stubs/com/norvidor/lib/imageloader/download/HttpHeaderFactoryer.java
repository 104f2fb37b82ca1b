// Stand-in for the image loader's HttpHeaderFactoryer, for this JVM (Robolectric) build only:
// keeps the HTTP headers the app sets for image downloads (ImageLoader sends them).
package com.norvidor.lib.imageloader.download;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpHeaderFactoryer {

    private static final Map<String, String> HEADERS = new LinkedHashMap<>();

    private HttpHeaderFactoryer() {
    }

    /** Sets (or, with a null value, removes) one header sent with every image request. */
    public static synchronized void setHeader(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            HEADERS.remove(name);
        } else {
            HEADERS.put(name, value);
        }
    }

    public static synchronized Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(HEADERS));
    }
}
