/*
 * Template for building a Retrofit instance: subclasses supply the base URL and the OkHttpClient,
 * and get() adds fastjson conversion and RxJava2 call adapters.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.fastjson.FastJsonConverterFactory;

abstract class BaseRetrofit {

    protected abstract OkHttpClient httpClient();

    protected abstract String serviceBaseUrl();

    /**
     * Each call builds a new Retrofit and asks httpClient() for its client again.
     */
    public Retrofit get() {
        return new Retrofit.Builder().baseUrl(serviceBaseUrl())
                .addConverterFactory(FastJsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(httpClient()).build();
    }

}
