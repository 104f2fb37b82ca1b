package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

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
            // The connection manager is given so that HttpClient's own SSL factory (whose static
            // init needs httpclient's hostname verifiers, shadowed by Android's legacy copies) is
            // never loaded; TLS uses the JVM's default socket factory and hostname check.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new DefaultTlsSocketFactory())
                    .build();
            mHttpClient = HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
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

    /** TLS over the JVM's default SSL socket factory, the host name checked as HttpsURLConnection does. */
    private static final class DefaultTlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket socket = sock != null ? sock : createSocket(context);
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLException("the certificate does not name " + target);
            }
            return ssl;
        }
    }
}
