/*
 * Callbacks a view implements so that shared logic can hand off to one of several configuration
 * flows. Each flow receives the device, the device list or the data list it needs. The view also
 * exposes its progress dialog, so the caller can show or dismiss it.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.List;

public interface ProductAddListener {

    void toConfigVirtualDev();

    void toConfigWiFiDev();

    void toConfigSubDevByScan2Add(List<BLDeviceInfo> mDevicelist);

    void toConfigSubDevIsVT(BLDNADevice devInfo, List<BLDeviceInfo> mDevicelist);

    void toConfigSubDevByQrCode(List<BLDeviceInfo> deviceQRCodeInfo);

    void toConfigTc(List<BLDeviceInfo> devicList);

    void toConfigLocalVirtualDev(ArrayList<BLDNADevice> dataList);

    BLProgressDialog getProgressDialog();

}
