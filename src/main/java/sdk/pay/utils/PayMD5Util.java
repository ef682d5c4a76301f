/*
 * MD5 of UTF-8 text as hex; CryptUtil also uses toHex for its ciphertext.
 */
package sdk.pay.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具
 */
public class PayMD5Util {

    /**
     * @return 32位小写十六进制的MD5值
     */
    public static String getMD5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform is required to provide, so this branch is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return 小写十六进制文本
     */
    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff turns a byte such as -1 into 255, so it prints "ff" instead of the
            // sign-extended "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
