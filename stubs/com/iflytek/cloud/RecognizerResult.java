// Stand-in for the iFlytek speech SDK's RecognizerResult, for this JVM (Robolectric) build only.
package com.iflytek.cloud;

/** One piece of recognized text, as the JSON string the recognizer was asked for ("result_type" json). */
public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
