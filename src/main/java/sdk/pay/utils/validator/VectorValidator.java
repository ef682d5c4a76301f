/*
 * Counts UTF-8 bytes against the 16-byte IV that CryptoUtils builds, so a vector of 17 bytes fails
 * here rather than inside CryptoUtils.
 */
package sdk.pay.utils.validator;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * 接口向量校验：CryptoUtils可用的向量，最长16字节
 */
public class VectorValidator {

    public static boolean isValid(String vector) {
        return !TextUtils.isEmpty(vector) && vector.getBytes(StandardCharsets.UTF_8).length <= 16;
    }
}
