/* Stand-in for the vendor SDK's BLIRCode (not served by any registry), for this JVM build: IR
 * code libraries on local files (JSON, see BLIrdaConProduct), through BLIrdaConLib. There is no
 * code-library server here: a download succeeds only when the file is already at savePath, and
 * otherwise fails (-1) with a message. */
package cn.com.broadlink.ircode;

import java.io.File;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLConfigParam;
import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.ircode.result.BLDownLoadIRCodeResult;
import cn.com.broadlink.ircode.result.BLIrdaConDataResult;
import cn.com.broadlink.ircode.result.BLIrdaConProductResult;

public class BLIRCode {

    private static final BLConfigParam sConfig = new BLConfigParam();
    private static String sCompanyid, sFamilyId, sUserid, sSession;
    private static boolean sSubDeviceWork;

    private static final BLAccountLoginListener LOGIN_LISTENER = new BLAccountLoginListener() {
        @Override
        public void onLogin(String userid, String loginsession) {
            synchronized (BLIRCode.class) {
                sUserid = userid;
                sSession = loginsession;
            }
        }
    };

    public static synchronized void init(String companyid, BLConfigParam param) {
        sCompanyid = companyid;
        sConfig.clear();
        if (param != null) {
            sConfig.putAll(param);
        }
    }

    public static synchronized void startRMSubDeviceWork() {
        sSubDeviceWork = true;
    }

    public static BLAccountLoginListener getLoginListener() {
        return LOGIN_LISTENER;
    }

    public static synchronized void setFamilyId(String familyId) {
        sFamilyId = familyId;
    }

    public static BLIrdaConProductResult queryACIRCodeInfomation(String path) {
        BLIrdaConProductResult result = new BLIrdaConProductResult();
        BLIrdaConProduct product = new BLIrdaConLib().irda_con_get_info(path);
        if (product == null) {
            result.setError(-1);
            result.setMsg("not a readable code library: " + path);
        } else {
            result.setIrdaInfo(product);
            result.setMsg("ok");
        }
        return result;
    }

    public static BLIrdaConDataResult queryACIRCodeData(String path, int key, BLIrdaConState state) {
        BLIrdaConDataResult result = new BLIrdaConDataResult();
        byte[] frame = new BLIrdaConLib().irda_low_data_output(path, key, 38, state);
        if (frame == null) {
            result.setError(-1);
            result.setMsg("not a readable code library: " + path);
            return result;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02x", b & 0xff));
        }
        result.setIrcode(hex.toString());
        result.setMsg("ok");
        return result;
    }

    public static BLDownLoadIRCodeResult downloadIRCodeScriptById(String type, String ircodeId, String savePath) {
        BLDownLoadIRCodeResult result = new BLDownLoadIRCodeResult();
        result.setSavePath(savePath);
        if (savePath != null && new File(savePath).isFile()) {
            result.setMsg("ok");
        } else {
            result.setError(-1);
            result.setMsg("no code library server in this build; code library " + ircodeId + " (" + type + ") is not on file");
        }
        return result;
    }
}
