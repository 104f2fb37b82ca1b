/*
 * Fields are final and set once; the callback is held without a type argument, so any
 * LockControlCallback fits.
 */
package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 等待回复的命令: 发出时间与超时, 用于超时检查和回复分发
 */
class LockControlCache {
    final long startTime;
    final long timeout;
    final LockControlCallback lockControlCallback;
    final LockControlCommand lockControlCommand;

    LockControlCache(long startTime, long timeout, LockControlCallback lockControlCallback, LockControlCommand lockControlCommand) {
        this.startTime = startTime;
        this.timeout = timeout;
        this.lockControlCallback = lockControlCallback;
        this.lockControlCommand = lockControlCommand;
    }
}
