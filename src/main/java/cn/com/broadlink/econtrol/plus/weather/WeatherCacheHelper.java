/*
 * Keeps a process-wide, in-memory map from a family's location to its latest weather, and
 * refreshes it through BLWeatherManager. updateWeatherInfo runs the request on the IO scheduler
 * and handles the result on the Android main thread. It stores the weather only when the result
 * reports success, then posts a MessageWeatherInfo on the default EventBus so listeners can read
 * the entry back with getCacheWeatherInfo. Families whose location is absent or wholly empty get a
 * code -2 message instead of a request. Keys are "country_province_city" strings, or the family id
 * when the family has no location object.
 */
package cn.com.broadlink.econtrol.plus.weather;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.weather.data.GetWeatherResult;
import cn.com.broadlink.econtrol.plus.weather.data.MessageWeatherInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WeatherCacheHelper {
    
    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile WeatherCacheHelper mInstance = null;
    /**
     * One entry per key, and a later put replaces the earlier one. Families at the same location
     * share an entry.
     */
    private Map<String, GetWeatherResult.WeatherInfo> mCacheWeatherMap = new HashMap<String, GetWeatherResult.WeatherInfo>();
    
    private WeatherCacheHelper() {
        
    }
    
    public static WeatherCacheHelper getInstance() {
        if (mInstance == null) {
            synchronized (WeatherCacheHelper.class) {
                if (mInstance == null) {
                    mInstance = new WeatherCacheHelper();
                }
            }
        }
        return mInstance;
    }
    
    /**
     * A null family gives a null key, which HashMap accepts as an ordinary key.
     */
    public void cacheWeather(BLFamilyInfo familyInfo, GetWeatherResult.WeatherInfo weatherInfo) {
        mCacheWeatherMap.put(cacheKey(familyInfo), weatherInfo);
    }
    
    /**
     * Returns null when nothing has been stored under the family's key yet.
     */
    public GetWeatherResult.WeatherInfo getCacheWeatherInfo(BLFamilyInfo familyInfo) {
        return mCacheWeatherMap.get(cacheKey(familyInfo));
    }
    
    public void updateWeatherInfo(Context context, final BLFamilyInfo familyInfo) {
        BLWeatherManager weatherManager = new BLWeatherManager(context);
        // A null family posts no event and starts no request.
        if (familyInfo != null) {
            FamilyLocation location = familyInfo.getLocationObject();
            // The location counts as missing only when all three fields are empty. A partial one
            // is still queried, and null parts later appear as "null" in the key.
            if (location == null || (TextUtils.isEmpty(location.getCity()) && TextUtils.isEmpty(location.getCountry()) && TextUtils.isEmpty(location.getProvince()))) {
                MessageWeatherInfo messageWeatherInfo = new MessageWeatherInfo();
                messageWeatherInfo.setCode(-2);
                messageWeatherInfo.setMsg("no location");
                EventBus.getDefault().post(messageWeatherInfo);
            } else {
                weatherManager.getWeather(location.getCountry(), location.getProvince(), location.getCity())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<GetWeatherResult>() {
                    
                    @Override
                    public void onNext(GetWeatherResult getWeatherResult) {
                        // The code and message are copied even on failure, so listeners see the
                        // server's error code. The cache changes only on success.
                        MessageWeatherInfo messageWeatherInfo = new MessageWeatherInfo();
                        if (getWeatherResult != null) {
                            messageWeatherInfo.setCode(getWeatherResult.getError());
                            messageWeatherInfo.setMsg(getWeatherResult.getMsg());
                            if (getWeatherResult.isSuccess()) {
                                mCacheWeatherMap.put(cacheKey(familyInfo), getWeatherResult.getWeather());
                            }
                        }
                        // Posting after the cache write means a listener that reads the cache on
                        // this event sees the new weather.
                        EventBus.getDefault().post(messageWeatherInfo);
                    }
                    
                    @Override
                    public void onComplete() {
                        
                    }
                    
                    // Failures, including the no-result error from getWeather, post no event.
                    @Override
                    public void onError(Throwable e) {
                        
                    }
                });
            }
        }
    }
    
    private String cacheKey(BLFamilyInfo familyInfo) {
        if (familyInfo != null) {
            FamilyLocation familyLocation = familyInfo.getLocationObject();
            if (familyLocation != null) {
                return cacheKey(familyLocation.getCountry(), familyLocation.getProvince(), familyLocation.getCity());
            }
            // Families without a location are keyed by their id
            return familyInfo.getFamilyId();
        }
        return null;
    }
    
    /**
     * For example, "CN", "GD" and "SZ" give "CN_GD_SZ", and a null part is appended as the text
     * "null".
     */
    private String cacheKey(String countryCode, String provinceCode, String cityCode) {
        StringBuffer sb = new StringBuffer();
        sb.append(countryCode).append("_").append(provinceCode).append("_").append(cityCode);
        return sb.toString();
    }
}
