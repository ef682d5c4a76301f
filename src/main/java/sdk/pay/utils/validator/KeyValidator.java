/*
 * Counts UTF-8 bytes, not characters, so eleven three-byte Chinese characters make 33 bytes and
 * fail.
 */
package sdk.pay.utils.validator;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * 接口秘钥校验：CryptoUtils可用的AES密钥，最长32字节
 */
public class KeyValidator {

    public static boolean isValid(String key) {
        return !TextUtils.isEmpty(key) && key.getBytes(StandardCharsets.UTF_8).length <= 32;
    }
}
