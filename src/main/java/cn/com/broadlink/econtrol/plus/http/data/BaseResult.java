package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Common head of the app server's JSON answers: an error (or status) code and its message.
 * A code of 0 means success.
 */
public class BaseResult {

    private int error;

    private int status;

    private String msg;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * True when neither the error nor the status code reports a failure.
     */
    public boolean isSuccess() {
        return error == 0 && status == 0;
    }
}
