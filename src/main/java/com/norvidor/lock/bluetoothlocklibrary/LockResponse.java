package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 锁回复的公共部分: 消息id (帧的第7字节) 和结果码 (第8字节)
 */
public class LockResponse {
    /**
     * The message id as sent, 0..255, so that it matches the controlID of the command it answers.
     */
    private int id;
    private int code;

    public LockResponse() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id & 0xff;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
