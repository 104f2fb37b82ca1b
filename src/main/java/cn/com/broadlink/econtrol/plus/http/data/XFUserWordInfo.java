/*
 * Holds one group of words as a list that starts empty, so words can be added without creating it
 * first.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class XFUserWordInfo {

    private List<String> words = new ArrayList<String>();

    public List<String> getWords() {
        return words;
    }

    public void setWords(List<String> words) {
        this.words = words;
    }
}
