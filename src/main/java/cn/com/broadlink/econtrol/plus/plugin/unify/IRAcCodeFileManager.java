/*
 * Lays out the ircode directory tree under the settings base path (ac for libraries, cache for
 * per-AC state, temp), names library files by the MD5 of their id, and keeps each AC's state as
 * JSON in the cache directory. init must run before any path is used, since it rebuilds every
 * static path and creates the directories.
 */
package cn.com.broadlink.econtrol.plus.plugin.unify;

import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLFileIOUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.plugin.data.AcStatusCacheInfo;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;

public class IRAcCodeFileManager {

    private static String BASE_PATH = "";

    public static String AC_CODE_PATH = BASE_PATH + "/ac";

    private static String AC_STATE_PATH = BASE_PATH + "/cache";

    public static String AC_TEMP_PATH = BASE_PATH + "/temp";

    public static void init(){
        // The field initializers used the initial BASE_PATH, so every derived path is recomputed
        // here, parent first.
        BASE_PATH = BLSettings.BASE_PATH + "/ircode";
        AC_CODE_PATH = BASE_PATH + "/ac";
        AC_STATE_PATH = BASE_PATH + "/cache";
        AC_TEMP_PATH = BASE_PATH + "/temp";

        new File(BASE_PATH).mkdirs();
        new File(AC_CODE_PATH).mkdirs();
        new File(AC_STATE_PATH).mkdirs();
        new File(AC_TEMP_PATH).mkdirs();
    }

    /**
     * 获取码库安装路径
     */
    public static String irCodePath(String id) {
        // Hashing the id gives a flat file name for any id; the script file is the same name plus
        // .script.
        return AC_CODE_PATH + File.separator + BLEncryptUtils.MD5String(id);
    }

    /**
     * 获取码库脚本路径
     */
    public static String irCodeScriptPath(String id) {
        return irCodePath(id) + ".script";
    }


    /**
     * 获取空调缓存信息
     */
    public static AcStatusCacheInfo getAcCacheStatus(String acSn) {
        AcStatusCacheInfo cacheInfo = null;
        String cachePath = acCacheFilePath(acSn);
        String jsonString = cachePath == null ? null : BLFileIOUtils.readFile2String(cachePath);
        if (!TextUtils.isEmpty(jsonString)) {
            cacheInfo = JSON.parseObject(jsonString, AcStatusCacheInfo.class);
        }
        // Never null: a missing or rejected cache file, or empty text, gives status 0, tem 28,
        // mode 0 and wind speed 0.
        if (cacheInfo == null) {
            cacheInfo = new AcStatusCacheInfo();
            cacheInfo.setStatus(0);
            cacheInfo.setTem(28);
            cacheInfo.setMode(0);
            cacheInfo.setWindSpeed(0);
        }
        return cacheInfo;
    }

    /**
     * 保存空调缓存信息
     */
    public static boolean setAcCacheStatus(String acSn, AcStatusCacheInfo acCache) {
        String cachePath = acCacheFilePath(acSn);
        // A rejected serial number writes nothing and returns false.
        if (cachePath == null) {
            return false;
        }
        return BLFileIOUtils.writeFileFromString(cachePath, JSON.toJSONString(acCache));
    }

    /**
     * 空调缓存文件路径，须位于缓存目录内
     */
    private static String acCacheFilePath(String acSn) {
        String dirPath = AC_STATE_PATH;
        String filePath = dirPath + File.separator + acSn + ".json";
        try {
            String canonicalDir = new File(dirPath).getCanonicalPath();
            File parent = new File(filePath).getCanonicalFile().getParentFile();
            // Keeps only names that resolve directly inside the cache directory: acSn ../x would
            // land in the ircode directory and gets null, as does a canonicalization error.
            if (parent == null || !parent.getPath().equals(canonicalDir)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return filePath;
    }
}
