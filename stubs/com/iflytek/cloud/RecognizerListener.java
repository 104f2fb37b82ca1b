// Stand-in for the iFlytek speech SDK's RecognizerListener, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

import android.os.Bundle;

/** Events of one listening session, delivered on the main looper. */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEndOfSpeech();

    void onBeginOfSpeech();

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
