/*
 * Both directions share aes(), which zero-extends the input to whole 16-byte blocks and runs a
 * single doFinal.
 */
package com.norvidor.lock.bluetoothlocklibrary;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 门锁协议的 AES (ECB, 无填充): 16 字节的块进, 16 字节的块出。不足一块的内容以 0 补齐。
 */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    /**
     * @param content  要加密的内容
     * @param password 16 字节的密钥
     */
    public static byte[] aesEncrypt(byte[] content, byte[] password) {
        return aes(Cipher.ENCRYPT_MODE, content, password);
    }

    /**
     * @param content  要解密的内容
     * @param password 16 字节的密钥
     */
    public static byte[] aesDecrypt(byte[] content, byte[] password) {
        return aes(Cipher.DECRYPT_MODE, content, password);
    }

    private static byte[] aes(int mode, byte[] content, byte[] password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(password, "AES"));
            // For example, 20 bytes round up to 2 blocks (32 bytes) and 16 bytes stay one block;
            // the output always has the padded length.
            int blocks = Math.max(1, (content.length + 15) / 16);
            return cipher.doFinal(Arrays.copyOf(content, blocks * 16));
        } catch (Exception e) {
            // Any failure, such as a key length AES rejects or null content, is rethrown unchecked
            // with its cause kept.
            throw new IllegalArgumentException("aes failed", e);
        }
    }
}
