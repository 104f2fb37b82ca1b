package cn.com.broadlink.econtrol.plus.plugin.unify;

import cn.com.broadlink.econtrol.plus.okhttp.AppServiceRetrofitFactory;
import cn.com.broadlink.econtrol.plus.okhttp.IDownloadProgressListener;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Retrofit interface for raw GET and POST calls to any url with caller-built headers, plus a
 * multipart upload that sends the file part with a text part named body. Creater builds a fresh
 * AppServiceRetrofitFactory on every call, so each service gets its own factory settings.
 */
public interface IAppCloudService {

    /**
     * get请求
     */
    @GET
    Observable<ResponseBody> request(@HeaderMap HashMap<String, String> headers, @Url String url);

    /**
     * post请求
     */
    @POST
    Observable<ResponseBody> request(@HeaderMap HashMap<String, String> headers, @Url String url, @Body RequestBody body);

    /**
     * post上传文件
     */
    @Multipart
    @POST
    Observable<String> multiPartRequest(@HeaderMap HashMap<String, String> headers, @Url String url, @Part MultipartBody.Part file, @Part("body") RequestBody fileName);

    class Creater {
        public static IAppCloudService newService() {
            AppServiceRetrofitFactory serviceRetrofitFactory = new AppServiceRetrofitFactory();
            return serviceRetrofitFactory.get().create(IAppCloudService.class);
        }

        /**
         * Same as newService, but the factory gets a download progress listener before the service
         * is created.
         */
        public static IAppCloudService newService(IDownloadProgressListener downloadProgressListener) {
            AppServiceRetrofitFactory serviceRetrofitFactory = new AppServiceRetrofitFactory();
            serviceRetrofitFactory.setDownloadProgressListener(downloadProgressListener);
            return serviceRetrofitFactory.get().create(IAppCloudService.class);
        }
    }
}
