/*
 * Shows the home-page weather card for the family held in HomePageActivity.mBlFamilyInfo. Each
 * onResume runs initData, which either picks one of the fallback views or asks WeatherCacheHelper
 * to update weather for the family. It then runs initLocation, which loads country data and
 * matches the family location into mMatchCountryProvinceInfo. onEvent handles MessageWeatherInfo
 * events from the default EventBus and, on success, fills the icon, label and detail from the
 * cached WeatherInfo. Tapping the set-weather link opens CountrySelectActivity, and an OK result
 * stores the choice and reruns initData.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.weather.WeatherCacheHelper;
import cn.com.broadlink.econtrol.plus.weather.data.GetWeatherResult;
import cn.com.broadlink.econtrol.plus.weather.data.MessageWeatherInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WeatherFragment extends BaseFragment  {
    /**
     * Request code for CountrySelectActivity; onActivityResult acts only on results carrying this
     * code and RESULT_OK.
     */
    private static final int EDIT_COUNTRY = 5;

    /**
     * Reassigned from HomePageActivity.mBlFamilyInfo on each initData call; when it is null only
     * the default view is shown.
     */
    private BLFamilyInfo mFamilyInfo;
    private HomePageActivity mActivity;

    private CountryContentProvider mCountryContentProvider;
    private ImageView mWeatherIcon;
    private TextView mWeather;
    private TextView mWeatherDetail;
    private TextView mWeatherLocation;
    /**
     * Set either by the country-data match in initLocation or by the value CountrySelectActivity
     * returns; stays null until one of them runs and is handed to the selector as its starting
     * value.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in setContentView; without it the bus keeps a reference to
        // the destroyed fragment and goes on delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // initData runs first so mFamilyInfo is current before initLocation's callback reads it.
        initData();
        initLocation();
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.home_page_weather_layout, container, false);
        // Registration happens once per created view, and onDestroy is the only place that undoes
        // it.
        EventBus.getDefault().register(this);
        // The host must be HomePageActivity, otherwise this cast throws ClassCastException.
        mActivity = (HomePageActivity) getActivity();
        mCountryContentProvider = CountryContentProvider.getInstance(mActivity);
        findView(mRootView);
        // findView has to come first because showDefaultView writes to the views it looks up.
        showDefaultView();
        setListener();
        return mRootView;
    }

    private void findView(View mRootView) {
        mWeatherIcon = (ImageView) mRootView.findViewById(R.id.iv_weather);
        mWeather = (TextView) mRootView.findViewById(R.id.tv_weather);
        mWeatherDetail = (TextView) mRootView.findViewById(R.id.tv_weather_detail);
        mWeatherLocation = (TextView) mRootView.findViewById(R.id.tv_weather_set);
    }

    /**
     * No family gives the default view. No location, or country "1" with an empty province, goes
     * through shoeWeatherInitView. Any other location asks WeatherCacheHelper for an update and
     * leaves the current view unchanged here.
     */
    private void initData() {
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        if (mFamilyInfo != null) {
            FamilyLocation location = mFamilyInfo.getLocationObject();
            if (location != null) {
                if (location.getCountry().equals("1") && TextUtils.isEmpty(location.getProvince())) {
                    shoeWeatherInitView();
                } else {
                    WeatherCacheHelper.getInstance().updateWeatherInfo(mActivity, mFamilyInfo);
                }
            } else {
                shoeWeatherInitView();
            }
        } else {
            showDefaultView();
        }
    }

    private void setListener() {
        mWeatherLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, CountrySelectActivity.class);
                // mMatchCountryProvinceInfo can still be null here if initLocation's callback has
                // not matched a location yet.
                intent.putExtra("INTENT_FAMILY_ID", mFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, EDIT_COUNTRY);
            }
        });

    }

    /**
     * Returns without touching the views when nothing is cached for mFamilyInfo. Only the first
     * weather entry picks the icon and label, and the int casts truncate, e.g. 23.7 and 64.9
     * become "23℃" and "64%".
     */
    private void weatherDataShow() {
        GetWeatherResult.WeatherInfo weatherInfo = WeatherCacheHelper.getInstance().getCacheWeatherInfo(mFamilyInfo);
        if (weatherInfo == null) {
            return;
        }
        long weatherId = weatherInfo.getWeather().get(0).getId();
        int currentTemperature = (int) weatherInfo.getMain().getTemp();
        int humidity = (int) weatherInfo.getMain().getHumidity();
        mWeatherIcon.setImageResource(getWeatherIconIdByWeatherId((int) weatherId));
        mWeather.setText(getWeatherNameByWeatherId((int) weatherId));
        String tCValue = currentTemperature + "℃";
        String rHValue = humidity + "%";
        mWeatherDetail.setText(getString(R.string.common_weather_show, tCValue, rHValue));
        mWeatherIcon.setVisibility(View.VISIBLE);
        mWeatherDetail.setVisibility(View.VISIBLE);
        mWeatherLocation.setVisibility(View.GONE);

    }

    /**
     * A code other than 0, a missing family or a missing location keeps the previous
     * mMatchCountryProvinceInfo. Otherwise the stored country, province and city codes are matched
     * against the loaded data.
     */
    private void initLocation() {
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int code) {
                if (code == 0 && null != mFamilyInfo) {
                    FamilyLocation mLocation = mFamilyInfo.getLocationObject();
                    if (mLocation != null) {
                        mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(mLocation.getCountry(), mLocation.getProvince(),
                                mLocation.getCity());
                    }
                }
            }
        });
    }

    /**
     * Admin prompt when no usable location exists: sunny icon and welcome text, detail hidden, and
     * the set-weather link shown so a location can be picked.
     */
    private void initView() {
        mWeatherIcon.setImageResource(R.drawable.icon_sunnyday);
        mWeather.setText(getString(R.string.common_general_guide_welcome_home));
        mWeatherLocation.setText(getString(R.string.common_general_set_weather));
        mWeatherIcon.setVisibility(View.VISIBLE);
        mWeatherDetail.setVisibility(View.GONE);
        mWeatherLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Used when there is no family, for non-admins without a location and for failed weather
     * results: no icon and no link, with the detail line showing the not-supported message.
     */
    private void showDefaultView() {
        mWeatherIcon.setVisibility(View.GONE);
        mWeatherDetail.setVisibility(View.VISIBLE);
        mWeatherLocation.setVisibility(View.GONE);
        mWeather.setText(getString(R.string.common_general_guide_welcome_home));
        mWeatherDetail.setText(getString(R.string.common_general_set_weather_not_support));
    }

    /**
     * Only users that BLCheckFamilyLocUtils reports as family admin get the set-weather prompt;
     * everyone else sees the default view.
     */
    private void shoeWeatherInitView() {
        if (BLCheckFamilyLocUtils.getInstance(mActivity).isFamilyAdmin()) {
            initView();
        } else {
            showDefaultView();
        }
    }

    /**
     * Code 0 redraws from the cache, -2 is treated like a missing location, and any other code
     * shows the default view; a null event is ignored.
     */
    @Subscribe
    public void onEvent(MessageWeatherInfo weatherInfo) {
        if (weatherInfo != null) {
            if (weatherInfo.getCode() == 0) {
                weatherDataShow();
            } else {
                if (weatherInfo.getCode() == -2) {
                    shoeWeatherInitView();
                } else {
                    showDefaultView();
                }
            }
        }
    }

    /**
     * Cancelled or unrelated results skip the branch and go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EDIT_COUNTRY && resultCode == Activity.RESULT_OK) {
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) data.getParcelableExtra("INTENT_VALUE");
            // The selector's choice becomes the starting value for the next tap, and initData then
            // re-evaluates the view from the family in HomePageActivity.
            initData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Several ids share one label, e.g. 801 and 802 both give sunny_to_cloudy, and any id not
     * listed, such as 999, falls back to the sunny label. The id groups are the same as in
     * getWeatherIconIdByWeatherId, so a change to one switch needs mirroring in the other to keep
     * label and icon matched.
     */
    private String getWeatherNameByWeatherId(int weatherId) {
        switch (weatherId) {
            case 800:
                return getString(R.string.common_weather_sunny);
            case 801:
            case 802:
                return getString(R.string.common_weather_sunny_to_cloudy);
            case 803:
            case 804:
                return getString(R.string.common_weather_cloudy);
            case 500:
                return getString(R.string.common_weather_light_rain);
            case 501:
            case 520:
            case 521:
            case 522:
            case 531:
                return getString(R.string.common_weather_rain);
            case 502:
            case 503:
            case 504:
                return getString(R.string.common_weather_heavy_rain);
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
                return getString(R.string.common_weather_thunder_shower);
            case 600:
            case 611:
            case 601:
            case 602:
            case 612:
            case 613:
            case 615:
            case 616:
            case 620:
            case 621:
            case 622:
            case 511:
                return getString(R.string.common_weather_snow);
            case 701:
            case 711:
            case 721:
            case 741:
                return getString(R.string.common_weather_fog);
            case 731:
            case 751:
            case 761:
            case 762:
                return getString(R.string.common_weather_sand_storm);
            case 771:
            case 781:
                return getString(R.string.common_weather_tornado);
            default:
                break;
        }
        return getString(R.string.common_weather_sunny);
    }

    /**
     * Icon counterpart of getWeatherNameByWeatherId with the same id groups and the same sunny
     * fallback, e.g. 803 gives icon_scatteredcloudy and 999 gives icon_sunnyday.
     */
    private int getWeatherIconIdByWeatherId(int weatherId) {
        switch (weatherId) {
            case 800:
                return R.drawable.icon_sunnyday;
            case 801:
            case 802:
                return R.drawable.icon_fewcloudy;
            case 803:
            case 804:
                return R.drawable.icon_scatteredcloudy;
            case 500:
                return R.drawable.icon_lightrain;
            case 501:
            case 520:
            case 521:
            case 522:
            case 531:
                return R.drawable.icon_moderatecloudy;
            case 502:
            case 503:
            case 504:
                return R.drawable.icon_heavyrainy;
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
                return R.drawable.icon_thundershower;
            case 600:
            case 611:
            case 601:
            case 602:
            case 612:
            case 613:
            case 615:
            case 616:
            case 620:
            case 621:
            case 622:
            case 511:
                return R.drawable.icon_snowing;
            case 701:
            case 711:
            case 721:
            case 741:
                return R.drawable.icon_foggy;
            case 731:
            case 751:
            case 761:
            case 762:
                return R.drawable.icon_sandstorm;
            case 771:
            case 781:
                return R.drawable.icon_tornado;
            default:
                break;
        }
        return R.drawable.icon_sunnyday;
    }
}
