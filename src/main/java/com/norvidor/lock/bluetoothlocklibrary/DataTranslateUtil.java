/*
 * Static big-endian conversions from bytes to numbers, plus date formatting.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字节与数字、时间的转换, 字节按大端读
 */
public final class DataTranslateUtil {
    private DataTranslateUtil() {
    }

    /**
     * 4 个字节组成的无符号数
     */
    public static long bitesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Each byte is masked to 0..255 before being shifted in. {01,02,03,04} gives 16909060;
            // {ff,ff,ff,ff} gives 4294967295 here but -1 from bitesToInt; an empty array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value & 0xffffffffL;
    }

    /**
     * 字节组成的数, 只取低 32 位
     */
    public static int bitesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static String formatDateTime(long millis, String pattern) {
        // A new formatter is made on each call, in the default locale and time zone, so no
        // SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
