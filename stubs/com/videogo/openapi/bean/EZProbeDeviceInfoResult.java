// Stand-in for the EZVIZ camera SDK's EZProbeDeviceInfoResult, for this JVM (Robolectric) build only.
package com.videogo.openapi.bean;

import com.videogo.exception.BaseException;

/** Outcome of a device probe: either the device's abilities or the exception that explains the failure. */
public class EZProbeDeviceInfoResult {

    private final EZProbeDeviceInfo probeDeviceInfo;
    private final BaseException baseException;

    public EZProbeDeviceInfoResult(EZProbeDeviceInfo probeDeviceInfo, BaseException baseException) {
        this.probeDeviceInfo = probeDeviceInfo;
        this.baseException = baseException;
    }

    public EZProbeDeviceInfo getEZProbeDeviceInfo() {
        return probeDeviceInfo;
    }

    public BaseException getBaseException() {
        return baseException;
    }
}
