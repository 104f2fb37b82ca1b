package cn.com.broadlink.econtrol.plus.okhttp.data;

/**
 * Common head of the JSON answers read through Retrofit: a status code and its message.
 * A status of 0 means success.
 */
public class BaseResult {

    private int status;

    private String msg;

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

    public boolean isSuccess() {
        return status == 0;
    }
}
