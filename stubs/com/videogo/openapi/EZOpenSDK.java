// Stand-in for the EZVIZ camera SDK's EZOpenSDK, for this JVM (Robolectric) build only.
// A camera is a device here: the "platform" is an in-memory set of simulated cameras keyed by serial.
// A camera comes into being only when the app runs Wi-Fi configuration for a serial (smart or
// access-point mode); it is then online and registered, and the probe, device info, camera list and
// player answer from that state. A serial never configured does not exist (error 400901, which the
// app shows as "device does not exist"). Nothing goes to a network.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ezviz.sdk.configwifi.EZConfigWifiInfoEnum;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.wificonfig.APWifiConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EZOpenSDK {

    private static final String TAG = "EZOpenSDK(stand-in)";

    /** Error codes, chosen from what the app's callers switch on. */
    static final int ERROR_DEVICE_NOT_EXIST = 400901;
    static final int ERROR_DEVICE_ALREADY_ONLINE = 120020;
    static final int ERROR_VERIFY_CODE = 120010;
    /** Stand-in code for an empty serial or missing Wi-Fi name. */
    static final int ERROR_INVALID_PARAMETER = 400002;

    private static final EZOpenSDK INSTANCE = new EZOpenSDK();
    private static String appKey;
    private static boolean p2pEnabled;

    /** The simulated platform: serial -> camera. */
    private final Map<String, Camera> cameras = new TreeMap<>();
    private String accessToken;
    private boolean smartConfigRunning;
    private boolean apConfigRunning;

    /** One simulated camera device with a single channel (camera number 1). */
    static final class Camera {
        final String serial;
        String verifyCode;
        String ssid;
        boolean encrypted;
        boolean online;

        Camera(String serial) {
            this.serial = serial;
        }

        EZCameraInfo toCameraInfo() {
            EZCameraInfo info = new EZCameraInfo();
            info.setDeviceSerial(serial);
            info.setCameraNo(1);
            info.setCameraName(serial);
            return info;
        }

        EZDeviceInfo toDeviceInfo() {
            EZDeviceInfo info = new EZDeviceInfo();
            info.setDeviceSerial(serial);
            info.setDeviceName(serial);
            info.setStatus(online ? 1 : 2);
            info.setIsEncrypt(encrypted ? 1 : 0);
            List<EZCameraInfo> list = new ArrayList<>();
            list.add(toCameraInfo());
            info.setCameraInfoList(list);
            return info;
        }
    }

    private EZOpenSDK() {
    }

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    /** Keeps the app key; false when none is given. */
    public static boolean initLib(Application application, String key) {
        if (application == null || TextUtils.isEmpty(key)) {
            return false;
        }
        appKey = key;
        return true;
    }

    public static void enableP2P(boolean enable) {
        p2pEnabled = enable;
    }

    public static String getVersion() {
        return "stand-in" + (appKey != null ? "" : " (not initialised)");
    }

    public synchronized void setAccessToken(String token) {
        this.accessToken = token;
    }

    /** Drops the access token. */
    public synchronized void logout() {
        this.accessToken = null;
    }

    /** There is no login web page in this build; the request is only logged. */
    public void openLoginPage() {
        Log.i(TAG, "openLoginPage: no login page in this build");
    }

    /**
     * Probes a serial: unknown serial -> abilities (smart Wi-Fi and access-point config), so the app
     * starts configuration; a camera already registered and online -> exception 120020; an empty
     * serial -> exception.
     */
    public synchronized EZProbeDeviceInfoResult probeDeviceInfo(String deviceSerial, String deviceType) {
        if (TextUtils.isEmpty(deviceSerial)) {
            return new EZProbeDeviceInfoResult(null,
                    new BaseException("device serial is empty", ERROR_INVALID_PARAMETER));
        }
        Camera camera = cameras.get(deviceSerial);
        if (camera != null && camera.online) {
            return new EZProbeDeviceInfoResult(null,
                    new BaseException("device " + deviceSerial + " is already online", ERROR_DEVICE_ALREADY_ONLINE));
        }
        return new EZProbeDeviceInfoResult(new EZProbeDeviceInfo(3, 2), null);
    }

    /** A snapshot of the camera with this serial. */
    public synchronized EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        return requireCamera(deviceSerial).toDeviceInfo();
    }

    /**
     * Turns stream encryption on or off. The first verify code given to a camera that has none
     * becomes its code; otherwise the code must match (else 120010).
     */
    public synchronized boolean setDeviceEncryptStatus(String deviceSerial, String verifyCode, boolean encrypt)
            throws BaseException {
        Camera camera = requireCamera(deviceSerial);
        if (TextUtils.isEmpty(verifyCode)) {
            throw new BaseException("verify code is empty", ERROR_VERIFY_CODE);
        }
        if (camera.verifyCode == null) {
            camera.verifyCode = verifyCode;
        } else if (!camera.verifyCode.equals(verifyCode)) {
            throw new BaseException("wrong verify code for " + deviceSerial, ERROR_VERIFY_CODE);
        }
        camera.encrypted = encrypt;
        return true;
    }

    /** A player for one camera channel; null for an empty serial. */
    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        if (TextUtils.isEmpty(deviceSerial)) {
            return null;
        }
        return new EZPlayer(deviceSerial, cameraNo, null);
    }

    /** A player for a stream URL; null for an empty URL. */
    public EZPlayer createPlayerWithUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return new EZPlayer(null, 0, url);
    }

    /** Frees a player: it stops and reports nothing more. */
    public boolean releasePlayer(EZPlayer player) {
        if (player == null) {
            return false;
        }
        player.release();
        return true;
    }

    /**
     * Smart Wi-Fi configuration: the camera with this serial joins the given Wi-Fi and registers
     * (it comes into being, online); progress goes to the callback on the calling thread.
     * An empty Wi-Fi name ends with TIME_OUT (no device can join it).
     */
    public void startConfigWifi(Context context, String deviceSerial, String ssid, String password,
                                EZConstants.EZWiFiConfigMode mode, EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        if (TextUtils.isEmpty(deviceSerial)) {
            throw new IllegalArgumentException("device serial is empty");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        synchronized (this) {
            smartConfigRunning = true;
        }
        if (TextUtils.isEmpty(ssid)) {
            if (isSmartConfigRunning()) {
                callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.TIME_OUT);
            }
            return;
        }
        if (!isSmartConfigRunning()) {
            return;
        }
        callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING);
        if (!isSmartConfigRunning()) {
            return;
        }
        joinWifi(deviceSerial, ssid, null);
        callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED);
        if (!isSmartConfigRunning()) {
            return;
        }
        register(deviceSerial);
        callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
    }

    public synchronized void stopConfigWiFi() {
        smartConfigRunning = false;
    }

    /** Access-point configuration without naming the device's own hotspot. */
    public void startAPConfigWifiWithSsid(String ssid, String password, String deviceSerial, String verifyCode,
                                          APWifiConfig.APConfigCallback callback) {
        startAPConfigWifiWithSsid(ssid, password, deviceSerial, verifyCode, null, null, true, callback);
    }

    /**
     * Access-point configuration: the camera (serial, verify code) joins the given Wi-Fi and
     * registers; progress goes to the callback on the calling thread. Stopping the session from a
     * callback ends the reports. An empty serial or Wi-Fi name ends with OnError.
     */
    public void startAPConfigWifiWithSsid(String ssid, String password, String deviceSerial, String verifyCode,
                                          String deviceHotspotSsid, String deviceHotspotPwd, boolean autoConnect,
                                          APWifiConfig.APConfigCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (this) {
            apConfigRunning = true;
        }
        if (TextUtils.isEmpty(deviceSerial) || TextUtils.isEmpty(ssid)) {
            synchronized (this) {
                apConfigRunning = false;
            }
            callback.OnError(ERROR_INVALID_PARAMETER);
            return;
        }
        callback.onInfo(EZConfigWifiInfoEnum.CONNECTING_TO_WIFI.code, deviceSerial);
        if (!isApConfigRunning()) {
            return;
        }
        joinWifi(deviceSerial, ssid, verifyCode);
        callback.onInfo(EZConfigWifiInfoEnum.CONNECTED_TO_WIFI.code, deviceSerial);
        if (!isApConfigRunning()) {
            return;
        }
        callback.onSuccess();
        if (!isApConfigRunning()) {
            return;
        }
        register(deviceSerial);
        callback.onInfo(EZConfigWifiInfoEnum.CONNECTED_TO_PLATFORM.code, deviceSerial);
    }

    public synchronized void stopAPConfigWifiWithSsid() {
        apConfigRunning = false;
    }

    // ---- the simulated platform (package-private: EzvizAPI and EZPlayer read it) ----

    private synchronized boolean isSmartConfigRunning() {
        return smartConfigRunning;
    }

    private synchronized boolean isApConfigRunning() {
        return apConfigRunning;
    }

    private synchronized void joinWifi(String serial, String ssid, String verifyCode) {
        Camera camera = cameras.get(serial);
        if (camera == null) {
            camera = new Camera(serial);
            cameras.put(serial, camera);
        }
        camera.ssid = ssid;
        if (!TextUtils.isEmpty(verifyCode)) {
            camera.verifyCode = verifyCode;
            // a camera configured with its verify code encrypts its stream with it
            camera.encrypted = true;
        }
    }

    private synchronized void register(String serial) {
        Camera camera = cameras.get(serial);
        if (camera != null) {
            camera.online = true;
        }
    }

    private Camera requireCamera(String serial) throws BaseException {
        Camera camera = serial == null ? null : cameras.get(serial);
        if (camera == null) {
            throw new BaseException("device " + serial + " does not exist", ERROR_DEVICE_NOT_EXIST);
        }
        return camera;
    }

    /** The camera's state for the player: null when unknown. */
    synchronized Camera findCamera(String serial) {
        return serial == null ? null : cameras.get(serial);
    }

    /** All registered cameras in serial order. */
    synchronized List<EZCameraInfo> listCameras() {
        List<EZCameraInfo> list = new ArrayList<>();
        for (Camera camera : cameras.values()) {
            if (camera.online) {
                list.add(camera.toCameraInfo());
            }
        }
        return list;
    }
}
