/*
 * Sends a GET or POST to any url through the app server's Retrofit service and turns the body into
 * a String, a byte array or a fastjson-parsed object. One shared instance is made lazily. request
 * wraps the blocking call in an Observable, and headerMap flattens a Map or a plain object's
 * fields into the string headers Retrofit sends.
 */
package cn.com.broadlink.econtrol.plus.okhttp.service;

import cn.com.broadlink.econtrol.plus.http.DataParseUtils;

import com.alibaba.fastjson.JSON;

import io.reactivex.Observable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class AppCloudService {

    private static volatile AppCloudService mInstance;

    private AppCloudService() {
    }

    public static AppCloudService getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // threads that skip the lock.
        if (mInstance == null) {
            synchronized (AppCloudService.class) {
                if (mInstance == null) {
                    mInstance = new AppCloudService();
                }
            }
        }

        return mInstance;
    }

    /**
     * @param url        接口地址
     * @param header     头
     * @param bodyData   body数据
     * @param returnType 返回值类型
     */
    public <T> Observable<T> request(final String url, final Object header, final byte[] bodyData, final Class<T> returnType) {
        // Nothing is sent until subscription, and the call then blocks whichever thread
        // subscribes, since no scheduler is set here.
        return Observable.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                ResponseBody body = null;
                // Any non-null body, even an empty one, makes it a POST; a null body makes it a
                // GET.
                if (bodyData != null) {
                    RequestBody requestBody = RequestBody.create(MediaType.parse(""), bodyData);
                    body = AppCommonService.Creater.newService().request(headerMap(header), url, requestBody).blockingSingle();
                } else {
                    body = AppCommonService.Creater.newService().request(headerMap(header), url).blockingSingle();
                }

                if (body != null && returnType != null) {
                    // Checks run in order: String or a supertype such as Object gets the text,
                    // byte[] gets the raw bytes, and any other type is parsed as JSON.
                    if (returnType.isAssignableFrom(String.class)) {
                        return (T) body.string();
                    }
                    if (returnType.isAssignableFrom(byte[].class)) {
                        return (T) body.bytes();
                    }
                    return JSON.parseObject(body.string(), returnType);
                }
                return null;
            }
        });
    }

    /**
     * map转换头域
     */
    private HashMap<String, String> headerMap(Object header) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        if (header != null) {
            if (header instanceof Map) {
                Map<String, Object> sourceMap = (Map<String, Object>) header;
                for (String key : sourceMap.keySet()) {
                    // A null map value is sent as the text null.
                    map.put(key, String.valueOf(sourceMap.get(key)));
                }
            } else {
                for (Field field : DataParseUtils.getFields(header.getClass(), Object.class)) {
                    field.setAccessible(true);
                    // Only non-null fields are sent, so a token field set to abc and an unset name
                    // send just token: abc.
                    if (field.get(header) != null) {
                        map.put(field.getName(), String.valueOf(field.get(header)));
                    }
                }
            }
        }
        return map;
    }

}
