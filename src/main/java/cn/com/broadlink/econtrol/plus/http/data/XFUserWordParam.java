/*
 * Wraps a list of word groups, each an XFUserWordInfo, in the field userword; the list starts
 * empty and setUserword replaces it whole.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class XFUserWordParam {

    private List<XFUserWordInfo> userword = new ArrayList<XFUserWordInfo>();

    public List<XFUserWordInfo> getUserword() {
        return userword;
    }

    public void setUserword(List<XFUserWordInfo> userword) {
        this.userword = userword;
    }
}
