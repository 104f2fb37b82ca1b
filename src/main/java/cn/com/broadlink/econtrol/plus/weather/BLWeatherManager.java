/*
 * Wraps one weather query in a cold RxJava Observable. Each subscription builds a request from the
 * country, province and city codes, posts it as JSON to a fixed query URL, and emits the parsed
 * result once before completing. When no result comes back, it emits an error instead. No
 * scheduler is set here, so the blocking request runs on whatever thread the subscriber picks.
 */
package cn.com.broadlink.econtrol.plus.weather;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.weather.data.GetWeatherParam;
import cn.com.broadlink.econtrol.plus.weather.data.GetWeatherResult;

import com.alibaba.fastjson.JSON;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class BLWeatherManager {
    
    /**
     * The token travels in the URL query string, while the POST body carries only the location
     * codes.
     */
    private final String QUERY_WEATHER_URL  = BLApiUrls.BASE_APP_MANAGE + "/base/weather/v1/query"
            + "?tok=YOUR_WEATHER_TOKEN";
    
    private Context mContext;
    
    public BLWeatherManager(Context context) {
        mContext = context;
    }
    
    public Observable<GetWeatherResult> getWeather(final String countrycode, final String provincecode, final String citycode){
        return Observable.create(new ObservableOnSubscribe<GetWeatherResult>() {
            @Override
            public void subscribe(ObservableEmitter<GetWeatherResult> emitter) {
                GetWeatherParam param = new GetWeatherParam();
                param.setCountrycode(countrycode);
                param.setProvincecode(provincecode);
                param.setCitycode(citycode);
                
                // A new accessor is made on every subscription, and toast errors are switched off.
                BLHttpPostAccessor blHttpPostAccessor = new BLHttpPostAccessor(mContext);
                blHttpPostAccessor.setToastError(false);
                // The call returns its parsed result directly, so it blocks the subscribing thread
                // until the request ends.
                GetWeatherResult getWeatherResult = blHttpPostAccessor.execute(QUERY_WEATHER_URL, null, JSON.toJSONString(param), GetWeatherResult.class);
                
                // Turning a null result into onError means downstream onNext never receives null
                // from this Observable.
                if (getWeatherResult == null) {
                    emitter.onError(new Exception("Weather query returned no result"));
                    return;
                }
                emitter.onNext(getWeatherResult);
                emitter.onComplete();
            }
        });
    }
}
