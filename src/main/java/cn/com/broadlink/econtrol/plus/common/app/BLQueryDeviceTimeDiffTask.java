/*
 * Computes a device's time difference on a background thread and stores it on the BLDeviceInfo
 * passed in, so the caller sees it only through that object.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLDevServerTimerPresenter;

public class BLQueryDeviceTimeDiffTask extends AsyncTask<BLDeviceInfo, Void, Void>{

	@Override
	protected Void doInBackground(BLDeviceInfo... deviceInfos) {
		// Only the first argument is used; a null or empty array or a null first element does
		// nothing.
		if(deviceInfos != null && deviceInfos.length > 0 && deviceInfos[0] != null){
			BLDeviceInfo deviceInfo = deviceInfos[0];
			deviceInfo.setTimeDiff(BLDevServerTimerPresenter.getDevTimeDiff(deviceInfo.getDid()));
		}
		return null;
	}

}
