/*
 * Tells whether WeChat or Alipay is installed by asking the PackageManager for each app's fixed
 * package name.
 */
package sdk.pay.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查微信、支付宝是否安装
 */
public class AppCheckUtils {

    public static boolean isWeChatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isAliPayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details. Only NameNotFoundException counts as not
            // installed; any other exception propagates to the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
