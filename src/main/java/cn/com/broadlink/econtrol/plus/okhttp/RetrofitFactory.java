/*
 * Concrete BaseRetrofit that holds a fixed base URL and one BLOkHttpClient configurator. Each
 * httpClient() call builds a new OkHttpClient from that configurator's current settings. A
 * showToastError change therefore applies only to later get() calls.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

import okhttp3.OkHttpClient;

/**
 * Factory for creating {@link Retrofit client} objects.
 */
class RetrofitFactory extends BaseRetrofit {

    private String mBaseUrl;
    private BLOkHttpClient mBlOkHttpClient;

    public RetrofitFactory(String baseUrl) {
        mBaseUrl = baseUrl;
        mBlOkHttpClient = new BLOkHttpClient();
    }

    protected BLOkHttpClient getBLOkHttpClient() {
        return mBlOkHttpClient;
    }

    @Override
    protected OkHttpClient httpClient() {
        return getBLOkHttpClient().get();
    }

    @Override
    protected String serviceBaseUrl() {
        return mBaseUrl;
    }

    public void showToastError(boolean show) {
        getBLOkHttpClient().showToastError(show);
    }

}
