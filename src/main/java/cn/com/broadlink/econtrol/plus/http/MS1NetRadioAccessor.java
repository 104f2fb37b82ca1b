/*
 * Sends one HTTP request whose parameters and headers come from the fields of plain objects, read
 * by reflection. It then reads the whole response body, decrypts it with an AES-CBC routine keyed
 * by a long, and returns the text as a String or parses it with Gson into the requested type. The
 * superclass field mMethod picks the request kind: 1 sends a URL-encoded form POST, 3 sends a
 * multipart POST, 2 appends a query string to a GET, and any other value sends a GET without
 * parameters. execute wraps access, logs any exception and returns null instead. The inherited
 * mStoped flag is checked after the response arrives and while the body is read, so once it is set
 * the call returns null.
 */
package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class MS1NetRadioAccessor extends HttpAccessor {

    /**
     * The tag uses the superclass's class name, so this class's log entries appear under
     * HttpAccessor.
     */
    private static final String TAG = HttpAccessor.class.getName();

    /**
     * JSON logging is on by default; enableJsonLog switches it, and when on every decrypted body
     * is written to the debug log.
     */
    private boolean  mEnableJsonLog = true;
    private Gson     mGson;
    /**
     * This is the divisor for the upload progress percentage in multipart mode; for example, 512
     * bytes sent of a 2048 value reports 25.
     */
    private long     mFileMaxLength;
    private static final int LOAD_BUFF_SIZE = 8192;
    /**
     * This listener receives upload progress as a percentage; while it is null, progress callbacks
     * are dropped.
     */
    private HttpMultipartEntity.ProgressListener mProgressListener;

    /**
     * method is kept by the superclass and decides the request kind; the Gson instance is created
     * here, before any call.
     */
    public MS1NetRadioAccessor(Context context, int method) {
        super(context, method);
        initGson();
    }

    /**
     * This returns null after a failure, after a stop, or when the decrypted body is empty, so
     * callers cannot tell these cases apart from the result alone.
     */
    public <T> T execute(final String url, final Object header, final long aesKey, final Object params, final Class<T> resultType) {
        try {
            return access(url, header, aesKey, params, resultType);
        } catch (final Exception e) {
            onException(e);
        }
        return null;
    }

    @SuppressWarnings({ "deprecation", "unchecked" })
    protected <T> T access(final String url, final Object header, final long aesKey, final Object params, final Class<T> resultType) throws Exception {

        // Both streams are declared outside the try so that the finally blocks can close whatever
        // was opened before an exception.
        BufferedInputStream tmpIn = null;
        ByteArrayOutputStream bops=null;
        try {
            // 1: POST form, 3: multipart file upload, anything else: GET
            if (mMethod == 1 || mMethod == 3) {
                mHttpRequest = new HttpPost();
            } else {
                mHttpRequest = new HttpGet();
            }

            String realUrl = url;

            // set params
            if (params != null) {
                List<Field> plist = DataParseUtils.getFields(params.getClass(), Object.class);

                // No default branch: for any method other than 1, 2 or 3, params are ignored and a
                // plain GET is sent.
                switch (mMethod) {
                    // Each non-null field becomes "&name=value", with the value URL-encoded as
                    // UTF-8 and the name left as is. For example, fields a=1, b=null and c="x y"
                    // give "&a=1&c=x+y", which becomes "?a=1&c=x+y".
                    case 2:
                        // GET: append params as query string
                        StringBuilder builder = new StringBuilder();
                        Field pfield;

                        for (final Field element : plist) {
                            pfield = element;
                            pfield.setAccessible(true);
                            if (pfield.get(params) != null) {
                                builder.append('&');
                                builder.append(pfield.getName());
                                builder.append('=');
                                builder.append(URLEncoder.encode(String.valueOf(pfield.get(params)), HTTP.UTF_8));
                            }
                        }

                        // The first '&' is swapped for '?' only when at least one field was
                        // non-null; otherwise the URL is left unchanged.
                        if (builder.length() > 0) {
                            builder.replace(0, 1, "?");
                            realUrl += builder.toString();
                        }
                        break;

                    // Non-null fields become form pairs, sent in the POST body encoded as UTF-8.
                    case 1:
                        List<NameValuePair> params_strlist = new ArrayList<NameValuePair>();

                        for (final Field element : plist) {
                            pfield = element;
                            pfield.setAccessible(true);
                            if (pfield.get(params) != null) {
                                params_strlist.add(new BasicNameValuePair(pfield.getName(), String.valueOf(pfield.get(params))));
                            }
                        }
                        UrlEncodedFormEntity resultEntity = new UrlEncodedFormEntity(params_strlist, HTTP.UTF_8);
                        ((HttpPost) mHttpRequest).setEntity(resultEntity);

                        break;

                    case 3:
                        // Progress arrives in bytes and is converted to a whole percentage using
                        // mFileMaxLength.
                        HttpMultipartEntity entity = new HttpMultipartEntity(new HttpMultipartEntity.ProgressListener() {
                            @Override
                            public void transferred(final long num) {
                                if(null != mProgressListener){
                                    mProgressListener.transferred((long) ((num / (float) mFileMaxLength) * 100));
                                }
                            }
                        });

                        for (final Field element : plist) {
                            pfield = element;
                            pfield.setAccessible(true);
                            if (pfield.get(params) != null) {
                                // A File field becomes a file part, and its SHA-1 is put in the
                                // ContentSHA1 header. Because setHeader replaces the header, when
                                // there are several File fields the last file's hash is the one
                                // that remains.
                                if (pfield.getType().equals(File.class)) {
                                    entity.addPart(pfield.getName(), new FileBody((File) pfield.get(params)));
                                    mHttpRequest.setHeader("ContentSHA1", BLEncryptUtils.getSHA1ByFile((File) pfield.get(params)));
                                } else {
                                    // Every non-File value is sent as a UTF-8 text part, built
                                    // with String.valueOf.
                                    entity.addPart(pfield.getName(), new StringBody(String.valueOf(pfield.get(params)), Charset.forName(HTTP.UTF_8)));
                                }
                            }
                        }

                        ((HttpPost) mHttpRequest).setEntity(entity);
                        break;
                }
            }

            // set headers
            if (header != null) {
                // Headers are set after the parameters, so a header field named ContentSHA1 would
                // replace the hash computed for the multipart upload.
                List<Field> hlist = DataParseUtils.getFields(header.getClass(), Object.class);
                for (final Field element : hlist) {
                    element.setAccessible(true);
                    if (element.get(header) != null) {
                        mHttpRequest.setHeader(element.getName(), String.valueOf(element.get(header)));
                    }
                }
            }

            // The URI is built only after the query string is appended; a malformed URL throws
            // here, and execute logs it.
            mHttpRequest.setURI(new URI(realUrl));

            final HttpResponse httpResponce = this.getHttpClient().execute(mHttpRequest);

            // If a stop was requested while the request ran, the response is left unread and null
            // is returned.
            if (mStoped) return null;

            // Only status 200 is read. Any other status throws, for example "Status Code : 404",
            // which execute turns into a logged null.
            if (httpResponce.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                tmpIn = new BufferedInputStream(httpResponce.getEntity().getContent());

                T result = null;

                try {
                    bops = new ByteArrayOutputStream();
                    byte[] buf = new byte[LOAD_BUFF_SIZE];

                    int len;

                    // The body is read in chunks of LOAD_BUFF_SIZE bytes until end of stream or
                    // until a stop is requested, then buffered whole, because decryption needs all
                    // the bytes at once.
                    while ((len = tmpIn.read(buf, 0, buf.length)) != -1 && !mStoped) {
                        bops.write(buf, 0, len);
                    }

                    if (mStoped) return null;

                    // The raw body is decrypted with aesKey before any parsing; Gson only ever
                    // sees the decrypted text.
                    String jsonstr = BLEncryptUtils.ms1NetRadioAesCBCDecrypt(bops.toByteArray(), aesKey);

                    if (mEnableJsonLog) {
                        BLLog.d(TAG, jsonstr);
                    }

                    // A null or empty decrypted string leaves result null.
                    if (jsonstr != null && jsonstr.length() > 0) {
                        // isAssignableFrom is true for String and for its supertypes such as
                        // Object or CharSequence; in those cases the raw text is returned without
                        // parsing.
                        if (resultType.isAssignableFrom(String.class)) {
                            return (T) jsonstr;
                        } else {
                            if (null != resultType) {
                                result = mGson.fromJson(jsonstr, resultType);
                            }
                        }
                    }
                } finally {
                    try {
                        if (tmpIn != null) {
                            tmpIn.close();
                        }
                    } catch (IOException ioE) {
                        BLLog.e(TAG, ioE.getMessage(), ioE);
                    }

                    try {
                        if (bops != null) {
                            bops.close();
                        }
                    } catch (IOException ioE) {
                        BLLog.e(TAG, ioE.getMessage(), ioE);
                    }

                    // Aborting the request after the body is read releases its connection; the
                    // outer finally block repeats the close and abort on every path.
                    mHttpRequest.abort();
                }

                // A stop requested during parsing still discards the parsed result.
                if (mStoped) return null;

                return result;

            } else {
                throw new SocketException("Status Code : " + httpResponce.getStatusLine().getStatusCode());
            }
        } finally {
            try {
                if (tmpIn != null) {
                    tmpIn.close();
                }
            } catch (IOException ioE) {
                BLLog.e(TAG, ioE.getMessage(), ioE);
            }

            try {
                if (bops != null) {
                    bops.close();
                }
            } catch (IOException ioE) {
                BLLog.e(TAG, ioE.getMessage(), ioE);
            }

            mHttpRequest.abort();
        }
    }

    @Override
    protected void onException(final Exception e) {
        BLLog.e(TAG, e.getMessage(), e);
    }

    /**
     * This is called from the constructor. Because it is protected, a subclass override runs
     * before that subclass's own field initialisers.
     */
    protected void initGson() {
        mGson = new Gson();
    }

    @Override
    public void enableJsonLog(boolean enable) {
        mEnableJsonLog = enable;
    }
}
