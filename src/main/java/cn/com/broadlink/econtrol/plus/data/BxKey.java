/*
 * A serializable bean holding one key's number, its type and two key strings. Its getters and
 * setters only read and write the fields, with no checks, so any int and any string, null
 * included, is kept as given.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;

public class BxKey implements Serializable {

    private int keynumb;

    private int keytype;

    private String originalkey;

    private String virtualkey;

    public int getKeynumb() {
        return keynumb;
    }

    public void setKeynumb(int keynumb) {
        this.keynumb = keynumb;
    }

    public int getKeytype() {
        return keytype;
    }

    public void setKeytype(int keytype) {
        this.keytype = keytype;
    }

    public String getOriginalkey() {
        return originalkey;
    }

    public void setOriginalkey(String originalkey) {
        this.originalkey = originalkey;
    }

    public String getVirtualkey() {
        return virtualkey;
    }

    public void setVirtualkey(String virtualkey) {
        this.virtualkey = virtualkey;
    }
}
