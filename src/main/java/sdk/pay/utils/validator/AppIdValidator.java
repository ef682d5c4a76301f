/*
 * Accepts any non-null id that is not blank after trim, so "  " fails.
 */
package sdk.pay.utils.validator;

/**
 * 开发者id校验
 */
public class AppIdValidator {

    public static boolean isValid(String appId) {
        return appId != null && !appId.trim().isEmpty();
    }
}
