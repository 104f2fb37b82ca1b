package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;

/**
 * Base of the accessors built on Apache HttpClient: the request method, the request under way
 * (so it can be aborted) and a stop flag the transfer loops check.
 * <p>
 * Method codes: 1 POST (url-encoded form), 2 GET (fields as query string), 3 POST multipart
 * (used by the accessors that support uploads).
 */
public abstract class HttpBaseAccessor {

    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 2;
    public static final int METHOD_POST_MULTIPART = 3;

    protected static final int CONNECT_TIMEOUT = 10 * 1000;
    protected static final int SOCKET_TIMEOUT = 30 * 1000;

    protected final Context mContext;
    protected final int mMethod;
    protected HttpRequestBase mHttpRequest;
    protected volatile boolean mStoped;

    private HttpClient mHttpClient;

    public HttpBaseAccessor(Context context, int method) {
        mContext = context;
        mMethod = method;
    }

    /**
     * The client this accessor sends with, made on first use.
     */
    protected synchronized HttpClient getHttpClient() {
        if (mHttpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            mHttpClient = HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties().build();
        }
        return mHttpClient;
    }

    /**
     * Stops the transfer: the loops return at their next check and the request is aborted.
     */
    public void stop() {
        mStoped = true;
        HttpRequestBase request = mHttpRequest;
        if (request != null) {
            request.abort();
        }
    }

    public boolean isStoped() {
        return mStoped;
    }

    /**
     * Called with every exception a request throws; the request then returns null.
     */
    protected abstract void onException(Exception e);
}
