/* Stand-in for the vendor SDK's BLBaseResult (not served by any registry), for this JVM build:
 * a plain result bean. "error" and "status" are one code (0 = success), so JSON with either key
 * parses; msg is the text for a failure. */
package cn.com.broadlink.base;

public class BLBaseResult {

    private int status;
    private String msg;

    public BLBaseResult() {
    }

    public BLBaseResult(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError() {
        return status;
    }

    public void setError(int error) {
        this.status = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean succeed() {
        return status == 0;
    }
}
