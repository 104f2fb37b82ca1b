/*
 * Request body naming a place by country, province and city code; the three strings start null and
 * the accessors pass them through unchanged.
 */
package cn.com.broadlink.econtrol.plus.weather.data;

/**
 * Body of the weather query: the place, by country, province and city code.
 */
public class GetWeatherParam {

    private String countrycode;
    private String provincecode;
    private String citycode;

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    public String getProvincecode() {
        return provincecode;
    }

    public void setProvincecode(String provincecode) {
        this.provincecode = provincecode;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }
}
