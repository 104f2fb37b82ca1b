package cn.com.broadlink.econtrol.plus.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Blocking HTTP(S) POST to the app server; call it off the main thread.
 * <p>
 * The header is a {@code Map} (each entry one header) or a bean (each non-null field one header
 * named after the field, e.g. a UserHeadParam); null sends none. The body is a String (sent as
 * UTF-8 JSON), a byte[] (sent as is, e.g. an AES-encrypted JSON), a bean (its non-null fields
 * sent as a url-encoded form) or null (an empty body). The answer is returned as text when the
 * result type is String, otherwise parsed from JSON with fastjson.
 * <p>
 * {@code execute} returns null when the request fails (no connection, a status other than 200,
 * an answer that does not parse). Unless {@link #setToastError(boolean)} turned it off, a failed
 * request and a {@link BaseResult} answer with an error code are shown to the user as a toast.
 */
public class BLHttpPostAccessor {

    private static final String TAG = "BLHttpPostAccessor";

    protected static final int CONNECT_TIMEOUT = 10 * 1000;
    protected static final int READ_TIMEOUT = 30 * 1000;

    protected static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";
    protected static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    protected static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded;charset=utf-8";

    protected final Context mContext;
    private boolean mToastError = true;
    private boolean mEnableJsonLog = false;

    public BLHttpPostAccessor(Context context) {
        mContext = context;
    }

    /**
     * Whether failures are shown as a toast (on by default).
     */
    public void setToastError(boolean toastError) {
        mToastError = toastError;
    }

    /**
     * Whether each answer is written to the log (off by default).
     */
    public void enableJsonLog(boolean enable) {
        mEnableJsonLog = enable;
    }

    /**
     * Same as {@link #execute(String, Object, Object, Class)} without headers.
     */
    public <T> T execute(String url, Object body, Class<T> resultType) {
        return execute(url, null, body, resultType);
    }

    public <T> T execute(String url, Object header, Object body, Class<T> resultType) {
        String text;
        try {
            text = post(url, header, body);
        } catch (Exception e) {
            BLLog.e(TAG, url + " failed: " + e);
            showToast(mContext == null ? null : mContext.getString(R.string.network_err_request_failed));
            return null;
        }
        if (mEnableJsonLog) {
            BLLog.print(TAG, url + " -> " + text);
        }

        T result = parse(text, resultType);
        if (result == null && resultType != null && !resultType.isAssignableFrom(String.class)) {
            BLLog.e(TAG, url + ": the answer is not " + resultType.getSimpleName() + ": " + text);
        }
        if (result instanceof BaseResult && !((BaseResult) result).isSuccess() && mContext != null) {
            BaseResult baseResult = (BaseResult) result;
            int code = baseResult.getError() != 0 ? baseResult.getError() : baseResult.getStatus();
            showToast(BLHttpErrCode.getErrorMsg(mContext, code));
        }
        return result;
    }

    /**
     * Sends the request and returns the answer's text; a status other than 200 throws.
     */
    protected String post(String url, Object header, Object body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            RequestBody requestBody = buildBody(body);
            connection.setRequestProperty("Content-Type", requestBody.contentType);
            // The caller's headers come last, so a "content-type" among them wins.
            addHeaders(connection, header);
            connection.setFixedLengthStreamingMode(requestBody.data.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(requestBody.data);
                out.flush();
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status Code : " + status);
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The bytes and content type of the request body.
     */
    protected RequestBody buildBody(Object body) throws Exception {
        if (body == null) {
            return new RequestBody(new byte[0], CONTENT_TYPE_JSON);
        }
        if (body instanceof String) {
            return new RequestBody(((String) body).getBytes(StandardCharsets.UTF_8), CONTENT_TYPE_JSON);
        }
        if (body instanceof byte[]) {
            return new RequestBody((byte[]) body, CONTENT_TYPE_BINARY);
        }
        StringBuilder form = new StringBuilder();
        if (body instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) body).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    appendFormField(form, String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        } else {
            for (Field field : DataParseUtils.getFields(body.getClass(), Object.class)) {
                field.setAccessible(true);
                Object value = field.get(body);
                if (value != null) {
                    appendFormField(form, field.getName(), String.valueOf(value));
                }
            }
        }
        return new RequestBody(form.toString().getBytes(StandardCharsets.UTF_8), CONTENT_TYPE_FORM);
    }

    private static void appendFormField(StringBuilder form, String name, String value) throws UnsupportedEncodingException {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Adds the header map's entries or the header bean's non-null fields.
     */
    protected void addHeaders(HttpURLConnection connection, Object header) throws IllegalAccessException {
        if (header == null) {
            return;
        }
        if (header instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) header).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            return;
        }
        for (Field field : DataParseUtils.getFields(header.getClass(), Object.class)) {
            field.setAccessible(true);
            Object value = field.get(header);
            if (value != null) {
                connection.setRequestProperty(field.getName(), String.valueOf(value));
            }
        }
    }

    /**
     * The answer as text for a String (or Object) result type, otherwise parsed with fastjson;
     * null when it is empty or does not parse.
     */
    @SuppressWarnings("unchecked")
    protected <T> T parse(String text, Class<T> resultType) {
        if (resultType == null) {
            return null;
        }
        if (resultType.isAssignableFrom(String.class)) {
            return (T) text;
        }
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(text, resultType);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void showToast(final String msg) {
        if (!mToastError || mContext == null || msg == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BLCommonUtils.toastShow(mContext, msg);
            }
        });
    }

    /**
     * A request body: its bytes and their content type.
     */
    protected static class RequestBody {
        final byte[] data;
        final String contentType;

        protected RequestBody(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }
}
