/*
 * Works with air-conditioner IR code libraries kept on disk under paths from IRAcCodeFileManager,
 * one file per library id. downloadAcCodeTypeLua fetches a library, then reads its profile (name,
 * temperature range, modes, states, directions, speeds) from the gz file through BLIRCode or from
 * the script file through BLLet.Controller, and passes both to a listener. getAcIrCode turns a
 * chosen power, temperature, mode and wind speed, plus the current clock time, into hex IR data
 * with the helper's BLIrdaConLib instance.
 */
package cn.com.broadlink.econtrol.plus.plugin.unify;

import android.text.TextUtils;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.plugin.data.AcIrCodeProfile;
import cn.com.broadlink.econtrol.plus.plugin.data.AcStatusCacheInfo;
import cn.com.broadlink.ircode.BLIRCode;
import cn.com.broadlink.ircode.result.BLDownLoadIRCodeResult;
import cn.com.broadlink.ircode.result.BLIrdaConProductResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLIRCodeInfoResult;

import com.alibaba.fastjson.JSON;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BLIRCodeHelper {

    /**
     * One converter instance per helper, reused by every getAcIrCode call.
     */
    private BLIrdaConLib mIrdaConLib = new BLIrdaConLib();

    /**
     * 空调码库信息(脚本)
     */
    public AcIrCodeProfile acCodeDetailInfo(String id) {
        // Returns null when the script file is missing, the query fails or it gives empty text.
        AcIrCodeProfile codeProfile = null;
        String irCodePath = IRAcCodeFileManager.irCodeScriptPath(id);
        File file = new File(irCodePath);
        if (file.exists()) {
            BLIRCodeInfoResult result = BLLet.Controller.queryRMACIRCodeInfomation(irCodePath);
            if (result != null && result.succeed() && !TextUtils.isEmpty(result.getInfomation())) {
                codeProfile = JSON.parseObject(result.getInfomation(), AcIrCodeProfile.class);
            }
        }
        return codeProfile;
    }


    /**
     * 空调码库信息(gz)
     */
    public AcIrCodeProfile acCodeDetailInfoGz(String id) {
        AcIrCodeProfile codeProfile = null;
        String irCodePath = IRAcCodeFileManager.irCodePath(id);
        File file = new File(irCodePath);
        if (file.exists()) {
            BLIrdaConProductResult result = BLIRCode.queryACIRCodeInfomation(irCodePath);
            if (result != null && result.succeed() && result.getIrdaInfo() != null) {
                BLIrdaConProduct irdaInfo = result.getIrdaInfo();
                codeProfile = new AcIrCodeProfile();
                codeProfile.setName(irdaInfo.name);
                codeProfile.setTemp_min(irdaInfo.min_temperature);
                codeProfile.setTemp_max(irdaInfo.max_temperature);
                // Each list is copied only when its array is present; an absent array leaves that
                // profile field unset.
                if (irdaInfo.mode != null) {
                    codeProfile.setMode(getSubIntArray(irdaInfo.mode, irdaInfo.mode_count));
                }
                if (irdaInfo.status != null) {
                    codeProfile.setStatus(getSubIntArray(irdaInfo.status, irdaInfo.status_count));
                }
                if (irdaInfo.windirect != null) {
                    codeProfile.setDirect(getSubIntArray(irdaInfo.windirect, irdaInfo.windirect_count));
                }
                if (irdaInfo.windspeed != null) {
                    codeProfile.setSpeed(getSubIntArray(irdaInfo.windspeed, irdaInfo.windspeed_count));
                }
            }
        }
        return codeProfile;
    }

    /**
     * 将数组前count个元素转换为集合
     */
    private List<Integer> getSubIntArray(int[] array, int count) {
        // Copies the first count entries: array {0,1,2,3} with count 2 gives [0,1]; a count of 0
        // or less gives an empty list, and a count past the array's length throws.
        List<Integer> subIntArray = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            subIntArray.add(array[i]);
        }
        return subIntArray;
    }

    /**
     * 码库
     *
     * @param id            码库id
     * @param mType         类型
     * @param mPower        电源状态
     * @param mTemperature  温度
     * @param mMode         模式
     * @param mWindSpeed    风速
     */
    public String getAcIrCode(String id, int mType, int mPower, int mTemperature, int mMode, int mWindSpeed) {
        // Null for an empty id or when the library file is absent; otherwise the file path itself
        // is passed on as acCode.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String irCodePath = IRAcCodeFileManager.irCodePath(id);
        File file = new File(irCodePath);
        if (file.exists()) {
            return getAcIrCode(mType, mPower, mTemperature, mMode, mWindSpeed, irCodePath);
        }
        return null;
    }

    /**
     * 获得空调码库
     */
    public String getAcIrCode(int mType, int mPower, int mTemperature, int mMode, int mWindSpeed, String acCode) {
        BLIrdaConState mBLIrdaConState = new BLIrdaConState();
        mBLIrdaConState.status = mPower;
        mBLIrdaConState.temperature = mTemperature;
        mBLIrdaConState.mode = mMode;
        mBLIrdaConState.wind_speed = mWindSpeed;
        // The current hour and minute go into the state along with the requested settings.
        mBLIrdaConState.hour = BLDateUtils.getCurrrentHour();
        mBLIrdaConState.minute = BLDateUtils.getCurrrentMin();
        // The output bytes are rendered as a hex string.
        return BLCommonUtils.bytesToHexString(mIrdaConLib.irda_low_data_output(acCode, mType, 38, mBLIrdaConState));
    }

    /**
     * 获取ac缓存信息
     */
    public AcStatusCacheInfo acStatusCacheInfo(String ac) {
        // Never null: a default state comes back when no cache is found.
        return IRAcCodeFileManager.getAcCacheStatus(ac);
    }

    public void downloadAcCodeTypeLua(final String type, final String ircodeId, final DownLoadIrCodeListener downloadIrCodeListener) {
        // The download always targets the plain library path, whatever the type.
        final String acPath = IRAcCodeFileManager.irCodePath(ircodeId);
        // With no subscribeOn, the download runs on the thread that calls this method; only the
        // results are delivered on the main thread.
        Observable.create(new ObservableOnSubscribe<BLDownLoadIRCodeResult>() {
            @Override
            public void subscribe(ObservableEmitter<BLDownLoadIRCodeResult> emitter) throws Exception {
                BLDownLoadIRCodeResult result = BLIRCode.downloadIRCodeScriptById(type, ircodeId, acPath);
                emitter.onNext(result);
                emitter.onComplete();

            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BLDownLoadIRCodeResult>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BLDownLoadIRCodeResult value) {
                if (downloadIrCodeListener != null) {
                    if (value != null && value.succeed()) {
                        // Only the type gz reads the gz file; every other type reads the profile
                        // from the script path and reports that path. The profile may be null if
                        // reading fails.
                        if ("gz".equals(type)) {
                            AcIrCodeProfile acIrCodeProfile = acCodeDetailInfoGz(ircodeId);
                            downloadIrCodeListener.complete(IRAcCodeFileManager.irCodePath(ircodeId), acIrCodeProfile);
                        } else {
                            AcIrCodeProfile acIrCodeProfile = acCodeDetailInfo(ircodeId);
                            downloadIrCodeListener.complete(IRAcCodeFileManager.irCodeScriptPath(ircodeId), acIrCodeProfile);
                        }
                    } else {
                        // A failed or null result is reported as its JSON text.
                        downloadIrCodeListener.onError(JSON.toJSONString(value));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (downloadIrCodeListener != null) {
                    // An exception thrown by the download is reported with a null message.
                    downloadIrCodeListener.onError(null);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 下载码库回调
     */
    public interface DownLoadIrCodeListener {

        /**
         * Called on the main thread with the library path and a profile that may be null.
         */
        void complete(String codeFilePath, AcIrCodeProfile acIrCodeProfile);

        void onError(String s);

    }
}
