/*
 * Lowercases with Locale.US before comparing, so "JFT" passes on any device locale; null and
 * unknown names fail.
 */
package sdk.pay.utils.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 支付系统名称校验：jft、yhb、yzf或wsf，不区分大小写
 */
public class SystemValidator {
    private static final List<String> SYSTEMS = Arrays.asList("jft", "yhb", "yzf", "wsf");

    public static boolean isValid(String systemName) {
        return systemName != null && SYSTEMS.contains(systemName.toLowerCase(Locale.US));
    }
}
