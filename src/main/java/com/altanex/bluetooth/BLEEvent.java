/*
 * Carries a GATT callback result and payload to BLEDevice's main-thread subscriber.
 */
package com.altanex.bluetooth;

class BLEEvent<T> {

    /**
     * 0.连接成功 1.断开连接 2.接收数据 3.发现service列表
     */
    public int type;

    public T data;

    public BLEEvent(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
