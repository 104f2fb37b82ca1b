// Stand-in for the AMap location SDK's AMapLocationListener, for this JVM (Robolectric) build only.
package com.amap.api.location;

/** Receives the outcome of a location request: a fix (error code 0) or a failure (non-zero code). */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
