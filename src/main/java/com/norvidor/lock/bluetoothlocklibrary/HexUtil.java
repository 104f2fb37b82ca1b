package com.norvidor.lock.bluetoothlocklibrary;

/**
 * 十六进制字符串与字节数组的转换
 */
public final class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    public static String encodeHexStr(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            out.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return out.toString();
    }

    /**
     * The hex number (an odd length gets a leading 0) written big-endian into the end of out, the
     * bytes before it left as they are; out is returned.
     */
    public static byte[] hexStringToBytes(String hex, byte[] out) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        int n = hex.length() / 2;
        for (int i = 0; i < n && i < out.length; i++) {
            int pos = hex.length() - 2 * (i + 1);
            out[out.length - 1 - i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }
        return out;
    }

    /**
     * 十六进制数转成 8 字节 (大端)
     */
    public static byte[] hexStringToEightBytes(String hex) {
        return hexStringToBytes(hex, new byte[8]);
    }
}
