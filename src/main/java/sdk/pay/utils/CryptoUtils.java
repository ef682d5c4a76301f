/*
 * Encrypts and decrypts with AES/CBC/PKCS5Padding. The key and IV are built from the UTF-8 bytes
 * of key and vector, each zero-extended to a valid size. Both public methods log and return null
 * on any failure, including a key or vector that is too long.
 */
package sdk.pay.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求与响应数据的加解密：AES/CBC，key与vector分别作为密钥与向量，
 * 不足一个分组长度时以0字节补齐
 */
public class CryptoUtils {
    private static final int BLOCK_SIZE = 16;

    public static byte[] encrypt(String text, String key, String vector) {
        // A null text throws inside the try and ends as null.
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, vector).doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.error("encrypt exception = " + e.getMessage());
            return null;
        }
    }

    public static byte[] decrypt(byte[] data, String key, String vector) {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, vector).doFinal(data);
        } catch (Exception e) {
            Logger.error("decrypt exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * @return 补齐后的密钥长度，key过长时为-1
     */
    static int keyLength(String key) {
        // Rounds the key's UTF-8 byte length up to an AES key size: 10 bytes gives 16, 20 gives
        // 24, 30 gives 32, and 33 gives -1.
        int length = key.getBytes(StandardCharsets.UTF_8).length;
        for (int size = BLOCK_SIZE; size <= 32; size += 8) {
            if (length <= size) {
                return size;
            }
        }
        return -1;
    }

    private static Cipher cipher(int mode, String key, String vector) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] ivBytes = vector.getBytes(StandardCharsets.UTF_8);
        int keySize = keyLength(key);
        // Without this check, copyOf would cut a vector longer than 16 bytes down to its first 16.
        // A keySize of -1 would make copyOf throw anyway.
        if (keySize < 0 || ivBytes.length > BLOCK_SIZE) {
            throw new IllegalArgumentException("key or vector is too long");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // copyOf pads with zero bytes, so a 10-byte key becomes 16 bytes whose last 6 are 0, and
        // the vector always becomes a 16-byte IV.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(keyBytes, keySize), "AES"),
                new IvParameterSpec(Arrays.copyOf(ivBytes, BLOCK_SIZE)));
        return cipher;
    }
}
