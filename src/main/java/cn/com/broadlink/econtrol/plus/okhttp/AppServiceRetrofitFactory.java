/*
 * Retrofit factory bound to the base URL that AppServiceFactory held at construction time. It
 * exposes the error-toast switch and the download-progress setting of its client.
 */
package cn.com.broadlink.econtrol.plus.okhttp;

/**
 * 云平台服务Factory
 */
public class AppServiceRetrofitFactory extends RetrofitFactory {

    public AppServiceRetrofitFactory() {
        super(AppServiceFactory.BASE_URL);
    }

    @Override
    public void showToastError(boolean show) {
        super.showToastError(show);
    }

    /**
     * Takes effect only for clients built after this call, because BLOkHttpClient.get() reads the
     * listener when it builds a client.
     */
    public void setDownloadProgressListener(IDownloadProgressListener listener) {
        getBLOkHttpClient().setDownloadProgressListener(listener);
    }
}
