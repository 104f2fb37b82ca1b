// Stand-in for the iFlytek speech SDK's synthesizer listener, for this JVM (Robolectric) build only.
// (The app passes null to startSpeaking; the type is needed for that parameter.)
package com.iflytek.cloud;

/** Told on the main looper when a text has been spoken (error null) or could not be. */
public interface SynthesizerListener {
    void onCompleted(SpeechError error);
}
