package cn.com.broadlink.econtrol.plus.okhttp.service;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.okhttp.AppServiceRetrofitFactory;
import cn.com.broadlink.econtrol.plus.okhttp.data.BaseDataResult;
import cn.com.broadlink.econtrol.plus.plugin.data.DataUploadFile;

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
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The app server's requests through Retrofit, on the host of AppServiceFactory.init; a failed
 * result is shown as a toast unless the service is made with newService(false).
 */
public interface AppCommonService {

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
     * Deletes every family of the account before the account itself is destroyed; param is the
     * Base64 of the account, verification code and company id (AccountDelPresenter).
     */
    @POST("/appfront/v1/family/alldata/delete")
    Observable<BaseResult> deleteAllFamilyData(@Body String param, @Query("requestid") String requestId);

    /**
     * The app's general file upload (multipart: the file and a text part "body"); used by the
     * pages' bridge for files it sends without naming an interface.
     */
    @Multipart
    @POST("/appfront/v1/file/upload")
    Observable<BaseDataResult<DataUploadFile>> uploadFile(@Part MultipartBody.Part file, @Part("body") RequestBody body);

    class Creater {
        public static AppCommonService newService() {
            return newService(true);
        }

        public static AppCommonService newService(boolean showToastError) {
            AppServiceRetrofitFactory serviceRetrofitFactory = new AppServiceRetrofitFactory();
            serviceRetrofitFactory.showToastError(showToastError);
            return serviceRetrofitFactory.get().create(AppCommonService.class);
        }
    }
}
