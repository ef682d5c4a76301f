/*
 * Formats the current time in the device's default time zone as a 14-digit yyyyMMddHHmmss string;
 * Locale.US keeps the digits ASCII.
 */
package sdk.pay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtils {

    public static String getDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
