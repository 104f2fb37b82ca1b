/*
 * Serves a country, province and city tree to the place pickers as CountryInfo, ProvincesInfo and
 * CityInfo objects. initData must run first. It loads the tree on a pool thread, from the server's
 * answer (then written to the cache file) or else from that file, and sets mCountryList on the
 * main thread. Until then every query returns an empty list or null. The query and match methods
 * walk that shared tree through findCountry and findProvince, and copy each node they find into a
 * new view object through toInfo, so no query or match method returns a Country, Province or City
 * node itself.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The address data (countries, their provinces, their cities) that the place pickers and the
 * weather show. It is fetched once from the app server, kept in memory and in a cache file, so
 * a later start reads the file when the server cannot be reached.
 */
public class CountryContentProvider {

    /** Path of the address data on the app server, after BLApiUrls.BASE_APP_MANAGE. */
    private static final String ADDRESS_PATH = "/appfront/v1/address/query";

    /**
     * The file sits under BLStorageUtils.CACHE_PATH and holds a whole AddressResult as JSON, so
     * the fallback in load parses it back with the same class.
     */
    private static final String CACHE_FILE = "country_address.json";

    /**
     * getInstance creates the instance on its first call with the context given then; the contexts
     * of later calls are ignored.
     */
    private static CountryContentProvider mInstance;

    /**
     * Holding the application context rather than the caller's keeps the process-wide singleton
     * from holding on to an activity.
     */
    private final Context mContext;

    /**
     * Null until a load succeeds. A failed load leaves it null, so the next initData call tries
     * the server again.
     */
    private List<Country> mCountryList;

    private CountryContentProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CountryContentProvider getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CountryContentProvider(context);
        }
        return mInstance;
    }

    /**
     * Loads the data unless it is loaded; the listener then hears 0 (on the main thread), or -1
     * when neither the server nor the cache file gave any.
     */
    public void initData(final OnCountryDataDownLoadListener listener) {
        // Once the tree is loaded this answers 0 at once on the calling thread and does not
        // reload, so the server is read again only while the tree is still null.
        if (mCountryList != null) {
            if (listener != null) {
                listener.onDownLoad(0);
            }
            return;
        }
        // The pool executor lets this load run alongside other AsyncTasks instead of queueing
        // behind them.
        new AsyncTask<Void, Void, List<Country>>() {
            @Override
            protected List<Country> doInBackground(Void... params) {
                return load();
            }

            @Override
            protected void onPostExecute(List<Country> countries) {
                // A null result (neither server nor file gave data) keeps any list already set.
                // The listener then gets -1 only when there is still no list, and 0 otherwise.
                if (countries != null) {
                    mCountryList = countries;
                }
                if (listener != null) {
                    listener.onDownLoad(mCountryList != null ? 0 : -1);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<Country> load() {
        // Null when no storage path is set; then nothing is written and there is no file to fall
        // back on.
        File cache = BLStorageUtils.CACHE_PATH == null ? null : new File(BLStorageUtils.CACHE_PATH, CACHE_FILE);
        // With no server base URL set, the network step is skipped and only the cache file is
        // read.
        if (BLApiUrls.BASE_APP_MANAGE != null) {
            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            accessor.setToastError(false);
            // The request is a POST with no body, and error toasts are off. A null answer, a
            // failed status or a missing country list falls through to the cache file.
            AddressResult result = accessor.execute(BLApiUrls.BASE_APP_MANAGE + ADDRESS_PATH, null, AddressResult.class);
            if (result != null && result.isSuccess() && result.getCountries() != null) {
                if (cache != null) {
                    // The parsed result is serialized again, not the text the server sent, so the
                    // file holds only what AddressResult and BaseResult map.
                    BLFileUtils.saveBytesToFile(JSON.toJSONString(result).getBytes(), cache);
                }
                return result.getCountries();
            }
        }
        // Fallback to the file of an earlier successful load. A missing, empty or unparsable file
        // makes load return null, which initData reports as -1.
        if (cache != null && cache.exists()) {
            String text = BLFileUtils.getStringByFile(cache.getPath());
            if (!TextUtils.isEmpty(text)) {
                try {
                    AddressResult result = JSON.parseObject(text, AddressResult.class);
                    if (result != null && result.getCountries() != null) {
                        return result.getCountries();
                    }
                } catch (Exception e) {
                    // A parse error is printed and swallowed, so a corrupt file ends as a -1 to
                    // the listener instead of an exception on the pool thread.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /** Every country, in the server's order; empty before initData has loaded them. */
    public List<CountryInfo> queryCountrylist() {
        // Each country goes through toInfo, so editing the returned list or its items leaves the
        // tree unchanged.
        List<CountryInfo> list = new ArrayList<>();
        if (mCountryList != null) {
            for (Country country : mCountryList) {
                list.add(country.toInfo());
            }
        }
        return list;
    }

    /** The provinces of the country with that code; empty when it has none. */
    public List<ProvincesInfo> queryProvinceList(String countryCode) {
        List<ProvincesInfo> list = new ArrayList<>();
        // A null or unknown code gives a null country from findCountry, so the result is empty,
        // the same as for a country without provinces.
        Country country = findCountry(countryCode);
        if (country != null && country.getProvinces() != null) {
            for (Province province : country.getProvinces()) {
                list.add(province.toInfo());
            }
        }
        return list;
    }

    /** The cities of that province of that country; empty when it has none. */
    public List<CityInfo> queryCityList(String countryCode, String provinceCode) {
        List<CityInfo> list = new ArrayList<>();
        // findProvince accepts a null country, so an unknown country code also ends in an empty
        // list without a check of its own.
        Province province = findProvince(findCountry(countryCode), provinceCode);
        if (province != null && province.getCities() != null) {
            for (City city : province.getCities()) {
                list.add(city.toInfo());
            }
        }
        return list;
    }

    /**
     * Builds the full province list only to test it. True only for a loaded country with at least
     * one province.
     */
    public boolean containProvinceList(String countryCode) {
        return !queryProvinceList(countryCode).isEmpty();
    }

    /**
     * True only when the country and the province are both found and the province has at least one
     * city.
     */
    public boolean containCityList(String countryCode, String provinceCode) {
        return !queryCityList(countryCode, provinceCode).isEmpty();
    }

    /**
     * The place with these codes: null when the country is unknown; the province and the city
     * are left out when they are not found.
     */
    public MatchCountryProvinceInfo matchCountryProvinceByCode(String countryCode, String provinceCode, String cityCode) {
        Country country = findCountry(countryCode);
        if (country == null) {
            return null;
        }
        // A province code that is not found leaves province null. The city search is then skipped,
        // and the result carries only the country.
        Province province = findProvince(country, provinceCode);
        City city = null;
        if (province != null && province.getCities() != null && cityCode != null) {
            for (City item : province.getCities()) {
                if (cityCode.equals(item.getCode())) {
                    city = item;
                    break;
                }
            }
        }
        return match(country, province, city);
    }

    /**
     * The place with these names (as a location fix gives them). A name matches when it equals
     * the stored one, ignoring case, or one starts with the other. Null when the country is
     * unknown.
     */
    public MatchCountryProvinceInfo matchCountryProvinceByName(String countryName, String provinceName, String cityName) {
        // Before initData has loaded the tree, no name matches.
        if (mCountryList == null) {
            return null;
        }
        Country country = null;
        // The first country in the server's order whose name passes sameName wins. Because a
        // prefix also matches, a given name of "China Mainland" picks a stored "China" if that
        // comes first.
        for (Country item : mCountryList) {
            if (sameName(countryName, item.getCountry())) {
                country = item;
                break;
            }
        }
        if (country == null) {
            return null;
        }
        Province province = null;
        if (country.getProvinces() != null) {
            for (Province item : country.getProvinces()) {
                if (sameName(provinceName, item.getProvince())) {
                    province = item;
                    break;
                }
            }
        }
        City city = null;
        // Cities are searched only inside the province chosen above. With no province, the city
        // name is ignored.
        if (province != null && province.getCities() != null) {
            for (City item : province.getCities()) {
                if (sameName(cityName, item.getCity())) {
                    city = item;
                    break;
                }
            }
        }
        return match(country, province, city);
    }

    /**
     * Example: a of "Guangdong Province" and b of "Guangdong" lower-case to x = "guangdong
     * province" and y = "guangdong". x.startsWith(y) is then true, so they match. A null or empty
     * name on either side never matches.
     */
    private static boolean sameName(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        String x = a.toLowerCase();
        String y = b.toLowerCase();
        return x.equals(y) || x.startsWith(y) || y.startsWith(x);
    }

    /**
     * country must be non-null; both callers return null before this when it is. A null province
     * or city leaves that field of the result unset.
     */
    private static MatchCountryProvinceInfo match(Country country, Province province, City city) {
        MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
        info.setCountryInfo(country.toInfo());
        if (province != null) {
            info.setProvincesInfo(province.toInfo());
        }
        if (city != null) {
            info.setCityInfo(city.toInfo());
        }
        return info;
    }

    /**
     * Linear scan comparing codes exactly and case-sensitively. Null when the tree is not loaded,
     * the code is null or no country has that code.
     */
    private Country findCountry(String code) {
        if (mCountryList != null && code != null) {
            for (Country country : mCountryList) {
                if (code.equals(country.getCode())) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * Static, and it accepts a null country, so a failed findCountry passes straight through as a
     * null province.
     */
    private static Province findProvince(Country country, String code) {
        if (country != null && country.getProvinces() != null && code != null) {
            for (Province province : country.getProvinces()) {
                if (code.equals(province.getCode())) {
                    return province;
                }
            }
        }
        return null;
    }

    /** The server's answer: {"status":0,"countries":[{"code","country","provinces":[...]}]}. */
    public static class AddressResult extends BaseResult {
        /**
         * fastjson fills this through setCountries when parsing either the server's answer or the
         * cache file. Null means the answer had no country list, which load treats as a failure.
         */
        private List<Country> countries;

        public List<Country> getCountries() {
            return countries;
        }

        public void setCountries(List<Country> countries) {
            this.countries = countries;
        }
    }

    /**
     * One country node as fastjson builds it. toInfo copies only the code and the name and leaves
     * the provinces behind.
     */
    public static class Country {
        private String code;
        private String country;
        private List<Province> provinces;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public List<Province> getProvinces() {
            return provinces;
        }

        public void setProvinces(List<Province> provinces) {
            this.provinces = provinces;
        }

        CountryInfo toInfo() {
            CountryInfo info = new CountryInfo();
            info.setCode(code);
            info.setCountry(country);
            return info;
        }
    }

    /**
     * One province node. toInfo copies only the code and the name, without the cities.
     */
    public static class Province {
        private String code;
        private String province;
        private List<City> cities;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public List<City> getCities() {
            return cities;
        }

        public void setCities(List<City> cities) {
            this.cities = cities;
        }

        ProvincesInfo toInfo() {
            ProvincesInfo info = new ProvincesInfo();
            info.setCode(code);
            info.setProvince(province);
            return info;
        }
    }

    /**
     * One city node, the leaf of the tree. toInfo copies its code and name.
     */
    public static class City {
        private String code;
        private String city;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        CityInfo toInfo() {
            CityInfo info = new CityInfo();
            info.setCode(code);
            info.setCity(city);
            return info;
        }
    }
}
