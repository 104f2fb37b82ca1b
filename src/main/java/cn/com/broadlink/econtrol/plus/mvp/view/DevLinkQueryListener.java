/*
 * Two callbacks around a query: a start hook, then the resulting list of BLModuleInfo.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;

import java.util.List;

public interface DevLinkQueryListener {
    public void onPreExecute();
    public void onPostExecute(List<BLModuleInfo> deviceInfoList);
}
