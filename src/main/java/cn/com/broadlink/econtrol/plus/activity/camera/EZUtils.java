package cn.com.broadlink.econtrol.plus.activity.camera;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for EZVIZ cameras.
 */
public class EZUtils {

    /**
     * The parts of a camera's QR content, one a line: [serial number, verify code, device type].
     * A first line naming the maker's site (it holds a dot) is left out; empty lines are skipped.
     * Null for no content.
     */
    public static String[] cameraQrToSn(String qrContent) {
        if (qrContent == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String line : qrContent.split("[\\r\\n]+")) {
            if (!line.trim().isEmpty()) {
                parts.add(line.trim());
            }
        }
        if (!parts.isEmpty() && parts.get(0).contains(".")) {
            parts.remove(0);
        }
        return parts.toArray(new String[0]);
    }

    /** The device's camera at index; null when it has none there. */
    public static EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo deviceInfo, int index) {
        if (deviceInfo == null || deviceInfo.getCameraInfoList() == null
                || index < 0 || index >= deviceInfo.getCameraInfoList().size()) {
            return null;
        }
        return deviceInfo.getCameraInfoList().get(index);
    }
}
