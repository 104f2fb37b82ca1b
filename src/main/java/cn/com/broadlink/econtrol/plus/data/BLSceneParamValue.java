/*
 * Serializable holder pairing an int format with a value of any type.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;

public class BLSceneParamValue implements Serializable {

    private int format;

    /**
     * Must hold a serializable object, or serializing this holder fails.
     */
    private Object value;

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
