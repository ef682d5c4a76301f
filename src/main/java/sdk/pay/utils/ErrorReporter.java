/*
 * Process-wide singleton that writes each report to the Android log under one tag. report logs at
 * warning level and the other two at error level, each prefixed with the package name that init
 * recorded.
 */
package sdk.pay.utils;

import android.content.Context;
import android.util.Log;

/**
 * 错误报告，每条报告写入日志
 */
public class ErrorReporter {
    private static final String TAG = "PaySdkError";
    private static final ErrorReporter INSTANCE = new ErrorReporter();
    /**
     * Until init runs, every report starts with no package name.
     */
    private String packageName = "";

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
    }

    public void report(String message) {
        Log.w(TAG, packageName + " report: " + message);
    }

    public void reportException(String message) {
        Log.e(TAG, packageName + " exception: " + message);
    }

    public void reportError(String message) {
        Log.e(TAG, packageName + " error: " + message);
    }
}
