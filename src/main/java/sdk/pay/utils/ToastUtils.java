/*
 * Shows text in a short toast; call it from a thread with a Looper, normally the main thread.
 */
package sdk.pay.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具
 */
public class ToastUtils {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
