package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * The answer a bridge sends the page when it refuses a call: a code (2000: the arguments are
 * missing or wrong).
 */
public class BLJsBaseResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
