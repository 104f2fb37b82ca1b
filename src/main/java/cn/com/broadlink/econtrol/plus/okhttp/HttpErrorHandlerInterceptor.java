/*
 * Inspects each response body without consuming it and reports failures reported by the server.
 * After the call proceeds, it passes through bodies that are absent, content-encoded, in an
 * unsupported charset or not text. Otherwise it parses the text as a BaseResult. An unsuccessful
 * result posts work to the main thread: a localized toast when toasts are enabled, and a session
 * check that notifies the app listener. Parse failures and exceptions from the chain post a
 * generic network-failure toast when enabled, and exceptions from the chain are rethrown.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.BLToastUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import com.alibaba.fastjson.JSON;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 异常拦截器，处理异常信息等
 */
final class HttpErrorHandlerInterceptor implements Interceptor {
    private boolean mShowError = false;
    private Handler mHandler;

    public HttpErrorHandlerInterceptor(boolean show) {
        mShowError = show;
        // Toasts and the session callback are posted to the main looper because intercept runs on
        // the thread executing the call.
        mHandler = new Handler(Looper.getMainLooper());
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            Request request = chain.request();
            Response response = chain.proceed(request);
            ResponseBody responseBody = response.body();
            // The length is read before buffering; -1 means unknown, so only a declared length of
            // 0 skips parsing below.
            long contentLength = responseBody.contentLength();
            if (!HttpHeaders.hasBody(response)) { // 是否接收到
                return response;
            } else if (bodyEncoded(response.headers())) {
                return response;
            }
            BufferedSource source = responseBody.source();
            // Buffers the whole body in memory so it can be inspected while the caller still reads
            // the same source afterwards.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    // Uses the charset from Content-Type and falls back to UTF-8 when none is
                    // declared.
                    charset = contentType.charset(UTF8);
                } catch (UnsupportedCharsetException e) {
                    return response;
                }
            }
            if (!isPlaintext(buffer)) {
                BLLog.i("okhttp", "<-- END HTTP (binary "
                        + buffer.size() + "-byte body omitted)");
                return response;
            }
            if (contentLength != 0) {
                // clone() reads from a copy, which leaves the buffered bytes in place for the
                // downstream reader.
                String bodyString = buffer.clone().readString(charset);
                try {
                    final BaseResult baseResult = JSON.parseObject(bodyString, BaseResult.class);
                    // If parsing yields null, calling isSuccess throws and the catch below treats
                    // it as a parse error.
                    if (baseResult.isSuccess() == false) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Builds a string key from the status and replaces '-' with '_':
                                // status -30129 gives common_error_30129, and 10011 gives
                                // common_error10011.
                                String msg = "common_error" + String.valueOf(baseResult.getStatus()).replace("-", "_");
                                if (mShowError) {
                                    toastShowErr(msg, baseResult.getStatus());
                                }
                                // Runs whatever mShowError is set to, so a session failure is
                                // reported even when toasts are off.
                                checkLoginLession(baseResult.getStatus());
                            }
                        });
                    }
                } catch (Exception e) {
                    if (mShowError) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseBodyParseError();
                            }
                        });
                    }
                }
            }

            BLLog.i("okhttp", "<-- END HTTP (" + buffer.size() + "-byte body)");
            return response;
        } catch (final Exception e) {
            if (mShowError) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseBodyParseError();
                    }
                });
            }
            // Rethrown after the toast is scheduled, so the caller still receives the failure.
            throw e;
        }
    }

    /**
     * 检测session相关错误码
     */
    private void checkLoginLession(int status) {
        // Any of these status codes counts as an invalid login session and is reported to the
        // registered listener; nothing happens when no listener is set.
        if (status == BLHttpErrCode.ERR_SESSION_INVALID || status == BLHttpErrCode.ERR_SESSION_EXPIRED || status == 10011 || status == BLHttpErrCode.ERR_NOT_SIGNED_IN || status == -30129) {
            if (AppServiceFactory.getRxHttpInterceptorListener() != null) {
                AppServiceFactory.getRxHttpInterceptorListener().onAccountSessionInvalid();
            }
        }
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlaintext(Buffer buffer) throws EOFException {
        try {
            Buffer prefix = new Buffer();
            // Samples at most the first 64 bytes and checks up to 16 code points; an empty buffer
            // counts as text.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                // A control character such as NUL marks the body as binary, but tab, newline and
                // carriage return are whitespace and are allowed.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    private boolean bodyEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // Any encoding other than identity, such as gzip, means the bytes cannot be read as text,
        // so the body passes through untouched.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    /**
     * httpbody parse error
     */
    private void responseBodyParseError() {
        // Passes no status, so only localized text can appear; if the lookup returns empty, no
        // toast is shown.
        toastShowErr("common_general_network_failure", null);
    }

    /**
     * 统一 toast 错误提示
     */
    private void toastShowErr(String errorMsg, Integer status) {
        String parsErrorMsg = null;
        if (AppServiceFactory.getRxHttpInterceptorListener() != null) {
            parsErrorMsg = AppServiceFactory.getRxHttpInterceptorListener().multiLanguageText(errorMsg);
        }

        // With localized text X and status -30129 the toast reads X(-30129); if there is no text,
        // only the status number is shown.
        if (!TextUtils.isEmpty(parsErrorMsg)) {
            if (status != null) {
                parsErrorMsg += "(" + status + ")";
            }
            BLToastUtils.show(parsErrorMsg);
        } else if (status != null) {
            BLToastUtils.show(String.valueOf(status));
        }
    }

}
