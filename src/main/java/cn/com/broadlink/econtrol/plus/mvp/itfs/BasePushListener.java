package cn.com.broadlink.econtrol.plus.mvp.itfs;

import cn.com.broadlink.base.BLBaseResult;

/**
 * The answer of a push-service request: the server's result, or a failure message.
 */
public interface BasePushListener {
    void onSucc(BLBaseResult info);

    void onFail(String msg);
}
