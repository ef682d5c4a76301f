/*
 * String cipher using AES in ECB mode. The key is the MD5 digest of keyText, which is always 16
 * bytes, so the cipher is always AES-128. Ciphertext travels as lowercase hex produced by
 * PayMD5Util.toHex. Both directions log and return null on any failure.
 */
package sdk.pay.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 服务器列表的加解密：以keyText的MD5为AES密钥，密文为十六进制文本，可直接放入URL
 */
public class CryptUtil {

    public static String encrypt(String keyText, String text) {
        try {
            // A null text throws inside the try, so it also ends as null.
            return PayMD5Util.toHex(cipher(Cipher.ENCRYPT_MODE, keyText).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.error("CryptUtil encrypt exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * @return 明文，解密失败时为null
     */
    public static String decrypt(String keyText, String text) {
        try {
            // Reads two hex characters per byte. With an odd-length text the last character is
            // dropped, and a pair that is not hex throws NumberFormatException, which ends as
            // null.
            byte[] data = new byte[text.length() / 2];
            for (int i = 0; i < data.length; i++) {
                // parseInt of "ff" gives 255, and the byte cast keeps the low eight bits as -1,
                // the same bits that toHex wrote out as "ff".
                data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            // A wrong keyText usually fails the PKCS5 padding check and so returns null.
            return new String(cipher(Cipher.DECRYPT_MODE, keyText).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error("CryptUtil decrypt exception = " + e.getMessage());
            return null;
        }
    }

    private static Cipher cipher(int mode, String keyText) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
