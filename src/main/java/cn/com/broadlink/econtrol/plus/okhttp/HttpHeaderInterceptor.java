/*
 * Adds headers to every outgoing request before it proceeds: a timestamp in seconds, the language,
 * a millisecond messageId, then one header for each non-null field of the user header object,
 * named after the field. A base header is skipped when the original request already carries a
 * non-empty header of that name. If building the base headers fails, the stack trace is printed
 * and the request goes out with whatever headers were added before the failure.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.DataParseUtils;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * header拦截器，用于添加请求头等
 */
final class HttpHeaderInterceptor implements Interceptor {


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        // The timestamp is Unix seconds while messageId is milliseconds; each comes from a
        // separate read of the clock.
        requestBuilder.addHeader("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        requestBuilder.addHeader("language", BLCommonUtils.getLanguage());
        requestBuilder.addHeader("messageId", String.valueOf(System.currentTimeMillis()));
        addBaseHeader(chain, requestBuilder);
        return chain.proceed(requestBuilder.build());
    }

    /**
     * 添加基础参数到header
     */
    private void addBaseHeader(Chain chain, Request.Builder requestBuilder) {
        try {
            UserHeadParam userHeadParam = AppServiceFactory.getBaseHttpHeader();
            // Walks the fields that DataParseUtils.getFields reports for the header class and
            // reads each one by reflection; the field name becomes the header name.
            for (Field field : DataParseUtils.getFields(userHeadParam.getClass(), Object.class)) {
                field.setAccessible(true);
                // The check looks at the incoming request, not the builder, so headers set by the
                // caller take precedence over base values.
                if (field.get(userHeadParam) != null && TextUtils.isEmpty(chain.request().headers().get(field.getName()))) {
                    requestBuilder.addHeader(field.getName(), String.valueOf(field.get(userHeadParam)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
