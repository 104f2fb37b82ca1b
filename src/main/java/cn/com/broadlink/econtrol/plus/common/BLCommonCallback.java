package cn.com.broadlink.econtrol.plus.common;

/**
 * The outcome of an asynchronous call: a value, or a failure message.
 */
public interface BLCommonCallback<T> {

    void onSucc(T result);

    /** A failure; callers that only act on success need not handle it. */
    default void onFail(String msg) {
    }
}
