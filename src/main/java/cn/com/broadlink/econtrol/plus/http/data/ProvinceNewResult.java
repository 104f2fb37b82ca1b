/*
 * Holds a list of ProvinceInfo; it starts empty, so getData gives a list, not null, unless setData
 * is passed null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class ProvinceNewResult extends BaseResult {

    private List<ProvinceInfo> data = new ArrayList<ProvinceInfo>();

    public List<ProvinceInfo> getData() {
        return data;
    }

    public void setData(List<ProvinceInfo> data) {
        this.data = data;
    }
}
