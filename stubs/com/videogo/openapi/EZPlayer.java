// Stand-in for the EZVIZ camera SDK's EZPlayer, for this JVM (Robolectric) build only.
// It shows nothing: it records the calls made on it (getRecordedCalls) and reports the outcome of
// startRealPlay to the handler the app set, from the simulated camera's state: what=100 (start),
// then 102 (playing; arg1/arg2 = 0, no picture) when the camera exists, is online and its verify
// code (if encrypted) was given, else 103 with the error code in arg1 (400901 no such device,
// 400003 offline, 400035 wrong/missing verify code, 400034 stream URL unreachable).
package com.videogo.openapi;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

public class EZPlayer {

    private final String deviceSerial;
    private final int cameraNo;
    private final String url;
    private final List<String> calls = new ArrayList<>();
    private Handler handler;
    private SurfaceHolder surfaceHolder;
    private String verifyCode;
    private boolean playing;
    private boolean soundOpen;

    EZPlayer(String deviceSerial, int cameraNo, String url) {
        this.deviceSerial = deviceSerial;
        this.cameraNo = cameraNo;
        this.url = url;
    }

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized void setSurfaceHold(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    public synchronized void setPlayVerifyCode(String code) {
        this.verifyCode = code;
    }

    public synchronized void openSound() {
        soundOpen = true;
        calls.add("openSound");
    }

    public synchronized void closeSound() {
        soundOpen = false;
        calls.add("closeSound");
    }

    public void startRealPlay() {
        int errorCode;
        synchronized (this) {
            calls.add("startRealPlay");
            errorCode = playErrorCode();
            playing = errorCode == 0;
        }
        send(100, 0, 0);
        if (errorCode == 0) {
            send(102, 0, 0);
        } else {
            send(103, errorCode, 0);
        }
    }

    public synchronized void stopRealPlay() {
        calls.add("stopRealPlay");
        playing = false;
    }

    synchronized void release() {
        playing = false;
        handler = null;
    }

    /** The calls made on this player, in order ("startRealPlay", "stopRealPlay", "openSound", "closeSound"). */
    public synchronized List<String> getRecordedCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    private int playErrorCode() {
        if (url != null) {
            return 400034; // no stream server exists in this build
        }
        EZOpenSDK.Camera camera = EZOpenSDK.getInstance().findCamera(deviceSerial);
        if (camera == null || cameraNo != 1) {
            return EZOpenSDK.ERROR_DEVICE_NOT_EXIST;
        }
        synchronized (EZOpenSDK.getInstance()) {
            if (!camera.online) {
                return 400003;
            }
            if (camera.encrypted && (verifyCode == null || !verifyCode.equals(camera.verifyCode))) {
                return 400035;
            }
        }
        return 0;
    }

    private void send(int what, int arg1, int arg2) {
        Handler h;
        synchronized (this) {
            h = handler;
        }
        if (h != null) {
            h.sendMessage(Message.obtain(h, what, arg1, arg2));
        }
    }
}
