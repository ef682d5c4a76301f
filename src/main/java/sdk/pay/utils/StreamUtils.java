/*
 * Closes any Closeable, does nothing for null, and logs an IOException from close instead of
 * throwing it.
 */
package sdk.pay.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * 流工具
 */
public class StreamUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.warn("closeQuietly " + e.getMessage());
            }
        }
    }
}
