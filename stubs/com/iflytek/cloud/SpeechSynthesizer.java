// Stand-in for the iFlytek speech SDK's SpeechSynthesizer, for this JVM (Robolectric) build only.
// There is no loudspeaker here: every text asked to be spoken is recorded in a list a test can read
// (getSpokenTexts), the synthesizer counts as speaking until completion is posted to the main
// looper, and then the listener (if any) hears onCompleted(null).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {

    private static final List<String> SPOKEN = Collections.synchronizedList(new ArrayList<String>());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private final boolean initialised;
    private Runnable pendingCompletion;
    private boolean destroyed;

    private SpeechSynthesizer(boolean initialised) {
        this.initialised = initialised;
    }

    /** Makes a synthesizer; the InitListener hears (on the main looper) whether the SDK was set up. */
    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        final SpeechSynthesizer synthesizer = new SpeechSynthesizer(SpeechUtility.isCreated());
        if (listener != null) {
            synthesizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(synthesizer.initialised ? ErrorCode.SUCCESS : SpeechRecognizer.ERROR_NOT_INITIALISED);
                }
            });
        }
        return synthesizer;
    }

    /** Every text passed to startSpeaking so far (by any synthesizer), oldest first. */
    public static List<String> getSpokenTexts() {
        synchronized (SPOKEN) {
            return new ArrayList<>(SPOKEN);
        }
    }

    public static void clearSpokenTexts() {
        SPOKEN.clear();
    }

    /** Sets one parameter; "params" with a null value clears them all. */
    public synchronized boolean setParameter(String key, String value) {
        if (key == null) {
            return false;
        }
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /** Records the text and "speaks" it: a new text replaces one still being spoken. */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        if (!initialised) {
            return SpeechRecognizer.ERROR_NOT_INITIALISED;
        }
        if (destroyed || text == null) {
            return SpeechRecognizer.ERROR_INVALID_STATE;
        }
        stopSpeaking();
        SPOKEN.add(text);
        final Runnable completion = new Runnable() {
            @Override
            public void run() {
                synchronized (SpeechSynthesizer.this) {
                    if (pendingCompletion != this) {
                        return;
                    }
                    pendingCompletion = null;
                }
                if (listener != null) {
                    listener.onCompleted(null);
                }
            }
        };
        synchronized (this) {
            pendingCompletion = completion;
        }
        mainHandler.post(completion);
        return ErrorCode.SUCCESS;
    }

    public synchronized boolean isSpeaking() {
        return pendingCompletion != null;
    }

    public synchronized void stopSpeaking() {
        if (pendingCompletion != null) {
            mainHandler.removeCallbacks(pendingCompletion);
            pendingCompletion = null;
        }
    }

    public boolean destroy() {
        stopSpeaking();
        destroyed = true;
        return true;
    }
}
