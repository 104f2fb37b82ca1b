/*
 * One city as a plain serializable bean: its name, a numeric id held as a long and a code string,
 * with getters and setters and no checks; Serializable lets it travel inside a serialized object
 * graph.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

public class CityInfo implements Serializable {

    private String city;

    private long cityid;

    private String citycode;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }
}
