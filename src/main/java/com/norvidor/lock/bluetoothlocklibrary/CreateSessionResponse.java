/*
 * Adds the session reply's fields to LockResponse's message id and result code.
 */
package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 创建会话响应信息: 加密的临时密钥, 电量, 锁的当前时间
 */
public class CreateSessionResponse extends LockResponse {
    public byte[] tmpKey;
    public int battery;
    public byte[] currentTime;

    public CreateSessionResponse() {
        super();
    }
}
