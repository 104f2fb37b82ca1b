package cn.com.broadlink.econtrol.plus.common;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digests and the AES the app's server requests use.
 */
public final class BLEncryptUtils {
    private BLEncryptUtils() {
    }

    public static String MD5String(String text) {
        return digest("MD5", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String SHA1(String text) {
        return digest("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    public static String getSHA1ByFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            return BLCommonUtils.bytesToHexString(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    private static String digest(String algorithm, byte[] data) {
        try {
            return BLCommonUtils.bytesToHexString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-128/CBC (zero IV) of the UTF-8 text zero-filled to whole blocks, with the key as a hex string.
     */
    public static byte[] aesNoPadding(String key, String text) {
        return aesNoPadding(BLCommonUtils.parseStringToByte(key), text);
    }

    /**
     * AES-128/CBC (zero IV) of the UTF-8 text zero-filled to whole blocks.
     */
    public static byte[] aesNoPadding(byte[] key, String text) {
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 15) / 16 * 16));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The radio server's replies: AES/CBC with PKCS5 padding; key and IV are the key number's 16
     * hex digits (zero-filled) as bytes.
     */
    public static String ms1NetRadioAesCBCDecrypt(byte[] data, long aesKey) {
        try {
            byte[] key = String.format("%016x", aesKey).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String base64Encode(String text) {
        return Base64(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String Base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
