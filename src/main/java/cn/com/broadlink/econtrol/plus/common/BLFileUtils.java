package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files of the app: assets, text and image files in its storage folders.
 */
public final class BLFileUtils {
    private BLFileUtils() {
    }

    /**
     * Copies an asset to a file path, making its folder; false when the asset cannot be read or
     * the file written.
     */
    public static boolean copyAssertToSDCard(Context context, String assetName, String dstPath) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return saveBytesToFile(readAll(in), new File(dstPath));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An asset's text, or null when there is none.
     */
    public static String readAssetsFile(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A file's text, or null when it cannot be read.
     */
    public static String getStringByFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readTextFileContent(String path) {
        return getStringByFile(path);
    }

    public static boolean saveStringToFile(String text, String path) {
        return text != null && saveBytesToFile(text.getBytes(StandardCharsets.UTF_8), new File(path));
    }

    public static boolean saveBytesToFile(byte[] data, File file) {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String dir, String fileName) {
        return saveBitmapToFile(bitmap, Bitmap.CompressFormat.PNG, 100, dir, fileName);
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String dir, String fileName) {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The last path segment of a URL, without its query.
     */
    public static String getFileNameByUrl(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
