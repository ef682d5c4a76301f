/*
 * Static wrappers over android.util.Log that send every message under one tag, with one method per
 * log level.
 */
package sdk.pay.utils;

import android.util.Log;

/**
 * SDK日志
 */
public class Logger {
    private static final String TAG = "PaySdk";

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs at verbose level and differs from verbose only by its prefix.
     */
    public static void trace(String msg) {
        Log.v(TAG, "trace: " + msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
