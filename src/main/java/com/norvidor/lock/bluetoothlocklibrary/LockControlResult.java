/*
 * A mutable holder filled by setters. The no-argument constructor leaves code at 0, which already
 * reads as success, and data stays null until setData is called.
 */
package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 控制结果: 结果码 (0 成功), 说明, 以及按命令类型解析出的回复
 */
public class LockControlResult<T> {
    private int code;
    private String msg;
    private T data;

    public LockControlResult() {
    }

    /**
     * Sets only the code and message; data stays null.
     */
    public LockControlResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
