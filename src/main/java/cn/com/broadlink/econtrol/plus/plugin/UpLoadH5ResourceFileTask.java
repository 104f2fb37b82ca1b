/*
 * Zips a folder into the cache folder on a background thread. It then hands the zip's path, as a
 * multipart command with an empty body, to the cloud service task, and that task answers the page.
 * A path that is not a folder, a write error or a finishing screen gets {"status":-1} instead.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.plugin.unify.TaskJsBridgeCloudService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a folder of a page's files (bridge action "resourceUpload"): the folder is compressed
 * (zip, in the cache folder) and sent as the app's general file upload, the same request a page's
 * "cloudServices" multipart call without an interface makes; the page gets that answer. A folder
 * that cannot be read gets {"status":-1}.
 */
public class UpLoadH5ResourceFileTask extends AsyncTask<Void, Void, File> {

    private final BaseCordovaActivity mActivity;
    private final CallbackContext mCallbackContext;
    private final String mDirectoryPath;

    public UpLoadH5ResourceFileTask(BaseCordovaActivity activity, CallbackContext callbackContext, String compressDirectoryPath) {
        mActivity = activity;
        mCallbackContext = callbackContext;
        mDirectoryPath = compressDirectoryPath;
    }

    @Override
    protected File doInBackground(Void... voids) {
        File directory = new File(mDirectoryPath);
        // A missing path or a plain file ends here, before any zip is written.
        if (!directory.isDirectory()) {
            return null;
        }
        // The zip is named after the folder, so "res" becomes "res.zip" in the cache path.
        // FileOutputStream overwrites an earlier zip with the same name.
        File zip = new File(BLStorageUtils.CACHE_PATH, directory.getName() + ".zip");
        // try-with-resources closes the stream, which finishes the archive, before the returned
        // file reaches onPostExecute.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An empty prefix puts the folder's contents at the zip's root, without the folder's
            // own name.
            addFolder(out, directory, "");
            return zip;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Walks the tree depth first. Each nested folder adds its name and "/" to the prefix, so a
     * file keeps a path such as "img/a.png". Empty folders get no entry.
     */
    private static void addFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles returns null when a folder cannot be listed. That folder is skipped and the
        // zip goes on without it.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Copies the file in 8 KB chunks until read returns -1 at the end.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                out.closeEntry();
            }
        }
    }

    @Override
    protected void onPostExecute(File zip) {
        if (zip == null || mActivity.isFinishing()) {
            mCallbackContext.success("{\"status\":-1}");
            return;
        }
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("method", "multipart");
            cmd.put("filePath", zip.getPath());
            cmd.put("httpBody", "");
            // The cloud service task, not this one, sends the final answer to the page.
            new TaskJsBridgeCloudService(cmd.toString(), mCallbackContext).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } catch (JSONException e) {
            mCallbackContext.success("{\"status\":-1}");
        }
    }
}
