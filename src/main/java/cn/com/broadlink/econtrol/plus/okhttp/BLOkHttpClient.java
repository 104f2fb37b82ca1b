/*
 * Builds a new OkHttpClient on each get() call from two mutable settings: the error-toast flag and
 * an optional download-progress listener. Set both before calling get(), since each client copies
 * them when it is built. Interceptors run in the order they are added: body logging, header
 * injection, error handling, then optional download tracking.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import cn.com.broadlink.econtrol.plus.common.BLLog;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Factory for creating {@link OkHttpClient client} objects.
 */
class BLOkHttpClient {
    private boolean mShowError = false;
    private IDownloadProgressListener mIDownloadProgressListener;

    public BLOkHttpClient() {
    }

    public void showToastError(boolean show) {
        mShowError = show;
    }

    public void setDownloadProgressListener(IDownloadProgressListener listener) {
        mIDownloadProgressListener = listener;
    }

    public OkHttpClient get() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                BLLog.d("BLOkHttpClient", message);
            }
        });
        // BODY level sends full request and response bodies to BLLog. Logging is added first, so
        // it records the request before HttpHeaderInterceptor adds its headers.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        builder.addInterceptor(loggingInterceptor);

        builder.addInterceptor(new HttpHeaderInterceptor());
        builder.addInterceptor(new HttpErrorHandlerInterceptor(mShowError));

        if (mIDownloadProgressListener != null) {
            builder.addInterceptor(new BLDownloadInterceptor(mIDownloadProgressListener));
        }
        // Each client gets its own pool, which keeps up to 5 idle connections for 1 second.
        ConnectionPool connectionPool = new ConnectionPool(5, 1, TimeUnit.SECONDS);
        builder.connectionPool(connectionPool);

        return builder.build();
    }
}
