package cn.com.broadlink.econtrol.plus.common;

/**
 * The outcome of an asynchronous call: a value, or a failure message.
 */
public interface BLCommonCallback<T> {

    void onSucc(T result);

    void onFail(String msg);
}
