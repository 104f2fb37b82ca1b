/*
 * Each result carries a code and a message, with data typed by T.
 */
package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 门锁控制回调, 在主线程调用
 */
public interface LockControlCallback<T> {
    void onSuccess(LockControlResult<T> result);

    void onFail(LockControlResult<T> result);
}
