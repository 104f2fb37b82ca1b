/*
 * Result type wrapping a single RmCityInfo in data, which is null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * 查询天气返回类
 */
public class QueryRmCityInfoResult extends BaseResult {
    private RmCityInfo data;

    public RmCityInfo getData() {
        return data;
    }

    public void setData(final RmCityInfo data) {
        this.data = data;
    }
}
