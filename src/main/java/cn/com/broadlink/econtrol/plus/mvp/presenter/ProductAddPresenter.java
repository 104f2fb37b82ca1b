/*
 * Chooses how a product is added, from its profile. configProduct looks up the pid's profile and
 * calls exactly one listener method. It calls toConfigWiFiDev when there is no profile or the
 * profile is Wi-Fi. Otherwise it calls toConfigSubDevByScan2Add with the gateways it was given, or
 * with those it collects from the device manager.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import android.app.Activity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.ProductAddModel;
import cn.com.broadlink.econtrol.plus.mvp.view.ProductAddListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes a product by its profile: a device on Wi-Fi (or one whose profile is not known) goes
 * through Wi-Fi configuration; a sub-device is added through one of the gateways of the family (or
 * those given).
 */
public class ProductAddPresenter implements ProductAddModel {

    /**
     * getInstance creates it once, and the application of that first call is the one kept.
     */
    private static ProductAddPresenter sInstance;

    private final EControlApplication mApplication;

    private ProductAddPresenter(EControlApplication application) {
        mApplication = application;
    }

    public static synchronized ProductAddPresenter getInstance(EControlApplication application) {
        if (sInstance == null) {
            sInstance = new ProductAddPresenter(application);
        }
        return sInstance;
    }

    @Override
    public void configProduct(Activity activity, String pid, ProductAddListener listener, List<BLDeviceInfo> gateways) {
        BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(pid);
        if (profile == null || BLDevSrvConstans.isWiFi(profile)) {
            listener.toConfigWiFiDev();
        } else {
            // Any list that is passed, even an empty one, is used as is. Only a null list makes it
            // collect the gateways.
            listener.toConfigSubDevByScan2Add(gateways != null ? gateways : familyGateways());
        }
    }

    /**
     * Devices are kept when their pid is a gateway pid, in the device manager's order. An empty
     * result still goes to the listener.
     */
    private List<BLDeviceInfo> familyGateways() {
        List<BLDeviceInfo> list = new ArrayList<>();
        for (BLDeviceInfo device : mApplication.mBLDeviceManager.getDevList()) {
            if (BLDevSrvConstans.isGetway(device.getPid())) {
                list.add(device);
            }
        }
        return list;
    }
}
