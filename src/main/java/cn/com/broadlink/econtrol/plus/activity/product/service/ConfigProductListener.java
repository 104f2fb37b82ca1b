package cn.com.broadlink.econtrol.plus.activity.product.service;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import java.util.List;

/**
 * What the screen that hands a product to {@link ConfigHelper} supplies: the gateways a sub-device
 * may join and the progress dialog to close when the helper moves on.
 */
public interface ConfigProductListener {

    List<BLDeviceInfo> getGetwayDevice();

    BLProgressDialog getProgressDialog();
}
