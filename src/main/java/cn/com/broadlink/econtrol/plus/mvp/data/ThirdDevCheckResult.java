package cn.com.broadlink.econtrol.plus.mvp.data;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import java.util.ArrayList;
import java.util.List;

/** The app server's answer to a third-party device check: one entry per serial asked for. */
public class ThirdDevCheckResult extends BaseResult {
    private List<ThirdDevMapInfo> productlist = new ArrayList<>();

    public List<ThirdDevMapInfo> getProductlist() {
        return productlist;
    }

    public void setProductlist(List<ThirdDevMapInfo> productlist) {
        this.productlist = productlist;
    }
}
