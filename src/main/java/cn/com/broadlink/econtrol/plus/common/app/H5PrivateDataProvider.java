/*
 * A singleton store of string data files kept in a fixed cache directory under
 * BLSettings.BASE_PATH. The constructor builds that path and creates the directory. writeData and
 * readData both pass the caller's file name through resolveDataFile, and return false or null when
 * the name is null or resolves outside the directory.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import java.io.File;
import java.io.IOException;

public class H5PrivateDataProvider {

    private String mH5PrivateDataPath;

    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static H5PrivateDataProvider mInstance = null;

    private H5PrivateDataProvider() {
        init();
    }

    private boolean init() {
        mH5PrivateDataPath = BLSettings.BASE_PATH + File.separator + "cache/h5/privateData";
        // mkdirs also returns false when the directory already exists.
        boolean binitSucc = new File(mH5PrivateDataPath).mkdirs();
        return binitSucc;
    }

    public static H5PrivateDataProvider getInstance() {
        if (mInstance == null) {
            synchronized (H5PrivateDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new H5PrivateDataProvider();
                }
            }
        }
        return mInstance;
    }


    public boolean writeData(String fileName, String input) {
        File file = resolveDataFile(fileName);
        if (file == null) {
            return false;
        }
        return BLFileIOUtils.writeFileFromString(file, input);
    }

    public String readData(String fileName) {
        File file = resolveDataFile(fileName);
        if (file == null) {
            return null;
        }
        return BLFileIOUtils.readFile2String(file);
    }

    private File resolveDataFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        try {
            File base = new File(mH5PrivateDataPath).getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            // Canonical paths resolve ".." first, so "a/../b" stays inside while "../x" is
            // rejected; the separator suffix also rejects the directory itself and siblings
            // sharing its prefix, such as privateDataX.
            if (file.getPath().startsWith(base.getPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
