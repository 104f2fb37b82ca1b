/* Stand-in for the vendor SDK's BLCommonTools (not served by any registry), for this JVM build:
 * hex/MD5/AES helpers and URL host look-up, on JDK crypto. aesNoPadding is AES-128/CBC/NoPadding
 * with a zero IV and the text zero-padded to 16 bytes. */
package cn.com.broadlink.base;

import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BLCommonTools {

    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] parseStringToByte(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] aesNoPadding(byte[] key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"),
                    new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static String urlHost(String url) {
        if (url == null) {
            return null;
        }
        try {
            return new URI(url.contains("://") ? url : "http://" + url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    public static String hostInetAddress(String host) {
        if (host == null) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
