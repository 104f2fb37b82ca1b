// Stand-in for the iFlytek speech SDK's LexiconListener, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

/** Outcome of a lexicon upload: error is null on success. */
public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
