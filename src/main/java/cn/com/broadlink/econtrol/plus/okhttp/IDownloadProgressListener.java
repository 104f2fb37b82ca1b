/*
 * Abstract callback for download progress, with an optional hook that receives the response
 * headers and does nothing by default.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import okhttp3.Headers;

public abstract class IDownloadProgressListener {

    /**
     * 下载进度回调
     */
    abstract public void onProgress(int newProgress);

    /**
     * 响应头信息回调
     */
    public void onResponsedHeaders(Headers networkResponse) {
    }

}
