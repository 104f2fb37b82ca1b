package cn.com.broadlink.econtrol.plus.common.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text reads and writes (UTF-8).
 */
public final class BLFileIOUtils {

    private BLFileIOUtils() {
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).isFile();
    }

    /** The file's text, or null when it is missing or cannot be read. */
    public static String readFile2String(String path) {
        return path == null ? null : readFile2String(new File(path));
    }

    public static String readFile2String(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Replaces the file's content with the text, making its folder; false on failure. */
    public static boolean writeFileFromString(String path, String content) {
        return path != null && writeFileFromString(new File(path), content);
    }

    public static boolean writeFileFromString(File file, String content) {
        if (file == null || content == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
