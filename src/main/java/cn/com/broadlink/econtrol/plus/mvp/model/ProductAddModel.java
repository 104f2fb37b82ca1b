package cn.com.broadlink.econtrol.plus.mvp.model;

import android.app.Activity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;

import java.util.List;

/**
 * Chooses how a product is added and tells the listener which route to take.
 */
public interface ProductAddModel {

    /**
     * @param gateways the gateways a sub-device may join; null to use the family's own
     */
    void configProduct(Activity activity, String pid, ProductAddListener listener, List<BLDeviceInfo> gateways);
}
