// Stand-in for the iFlytek speech SDK's SpeechRecognizer, for this JVM (Robolectric) build only.
// There is no microphone here: a listening session gets text only when a test feeds it with
// feedText(String) (test hook). Fed text goes to the session in progress or, if none, to the next
// one; it is delivered as onBeginOfSpeech, onEndOfSpeech and one final onResult whose JSON is
// {"sn":<n>,"ws":[{"cw":[{"w":"<word>"}]},...]} (the shape the app's parseIatResult reads; joining
// the "w" values gives the fed text back). With no text, the session ends after the "vad_bos"
// silence time with error 10118 (the code the app treats as "no speech, listen again").
// All callbacks are posted to the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SpeechRecognizer {

    /** Stand-in code: the SDK was not set up (SpeechUtility.createUtility was not called). */
    static final int ERROR_NOT_INITIALISED = 21001;
    /** No speech within the "vad_bos" time. */
    static final int ERROR_NO_SPEECH = 10118;
    /** Stand-in code: the recognizer was destroyed or a listener is missing. */
    static final int ERROR_INVALID_STATE = 20012;

    private static final long DEFAULT_SILENCE_MS = 5000;

    /** Text fed by tests and not yet delivered (shared by all recognizers). */
    private static final LinkedList<String> FED_TEXTS = new LinkedList<>();
    /** The recognizer whose session is open, if any. */
    private static SpeechRecognizer listening;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, String> lexicons = new HashMap<>();
    private final boolean initialised;
    private RecognizerListener sessionListener;
    private Runnable silenceTimeout;
    private int resultSerial;
    private boolean destroyed;

    private SpeechRecognizer(boolean initialised) {
        this.initialised = initialised;
    }

    /** Makes a recognizer; the InitListener hears (on the main looper) whether the SDK was set up. */
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer(SpeechUtility.isCreated());
        if (listener != null) {
            recognizer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(recognizer.initialised ? ErrorCode.SUCCESS : ERROR_NOT_INITIALISED);
                }
            });
        }
        return recognizer;
    }

    /**
     * Test hook: the text "spoken" to the recognizer. An open session receives it at once (on the
     * main looper); otherwise it waits for the next startListening.
     */
    public static void feedText(String text) {
        SpeechRecognizer target;
        synchronized (SpeechRecognizer.class) {
            FED_TEXTS.add(text == null ? "" : text);
            target = listening;
        }
        if (target != null) {
            target.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.deliverFedText();
                }
            });
        }
    }

    /** Sets one parameter; "params" with a null value clears them all. A null value removes the key. */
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

    /** Opens a listening session; see the file comment for what it delivers. */
    public int startListening(final RecognizerListener listener) {
        if (!initialised) {
            return ERROR_NOT_INITIALISED;
        }
        if (destroyed || listener == null) {
            return ERROR_INVALID_STATE;
        }
        closeSession();
        synchronized (SpeechRecognizer.class) {
            listening = this;
        }
        sessionListener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener == listener) {
                    listener.onBeginOfSpeech();
                    deliverFedText();
                }
            }
        });
        silenceTimeout = new Runnable() {
            @Override
            public void run() {
                if (sessionListener == listener) {
                    closeSession();
                    listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech was heard"));
                }
            }
        };
        mainHandler.postDelayed(silenceTimeout, silenceMillis());
        return ErrorCode.SUCCESS;
    }

    /** Ends the open session without any further callback. */
    public void cancel() {
        closeSession();
    }

    public boolean destroy() {
        closeSession();
        destroyed = true;
        return true;
    }

    /** Stores the named word list; the listener hears success with the lexicon name as its id. */
    public int updateLexicon(String lexiconName, String lexiconContent, LexiconListener listener) {
        SpeechError error = null;
        if (!initialised) {
            error = new SpeechError(ERROR_NOT_INITIALISED, "speech SDK not initialised");
        } else if (TextUtils.isEmpty(lexiconName) || lexiconContent == null) {
            error = new SpeechError(ERROR_INVALID_STATE, "lexicon name or content missing");
        } else {
            synchronized (this) {
                lexicons.put(lexiconName, lexiconContent);
            }
        }
        if (listener != null) {
            listener.onLexiconUpdated(error == null ? lexiconName : null, error);
        }
        return error == null ? ErrorCode.SUCCESS : error.getErrorCode();
    }

    // ---- session ----

    private void deliverFedText() {
        RecognizerListener listener = sessionListener;
        if (listener == null) {
            return;
        }
        String text;
        synchronized (SpeechRecognizer.class) {
            if (listening != this || FED_TEXTS.isEmpty()) {
                return;
            }
            text = FED_TEXTS.removeFirst();
        }
        closeSession();
        listener.onEndOfSpeech();
        listener.onResult(new RecognizerResult(toResultJson(++resultSerial, text)), true);
    }

    private void closeSession() {
        sessionListener = null;
        if (silenceTimeout != null) {
            mainHandler.removeCallbacks(silenceTimeout);
            silenceTimeout = null;
        }
        synchronized (SpeechRecognizer.class) {
            if (listening == this) {
                listening = null;
            }
        }
    }

    private synchronized long silenceMillis() {
        try {
            String value = parameters.get("vad_bos");
            return value != null ? Long.parseLong(value) : DEFAULT_SILENCE_MS;
        } catch (NumberFormatException e) {
            return DEFAULT_SILENCE_MS;
        }
    }

    /** One "ws" entry per word, each word keeping the spaces that follow it. */
    private static String toResultJson(int serial, String text) {
        try {
            JSONArray ws = new JSONArray();
            int start = 0;
            while (start < text.length()) {
                int end = start;
                while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                    end++;
                }
                JSONObject word = new JSONObject().put("w", text.substring(start, end));
                ws.put(new JSONObject().put("cw", new JSONArray().put(word)));
                start = end;
            }
            return new JSONObject().put("sn", serial).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
