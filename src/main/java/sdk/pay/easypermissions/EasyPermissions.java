/*
 * Splits the results of a runtime permission request into granted and denied lists and passes them
 * to every receiver that implements PermissionCallbacks. It also checks whether a permission is
 * refused with no rationale to show.
 */
package sdk.pay.easypermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK内的运行时权限工具
 */
public class EasyPermissions {

    public interface PermissionCallbacks {

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * 将权限申请的结果分为已授予与被拒绝两组，通知每个接收者
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // permissions and grantResults are read in parallel by index, so a grantResults array
        // shorter than permissions throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        // Receivers that do not implement PermissionCallbacks are skipped silently. Every callback
        // gets the same two list objects, so one receiver that changes them changes what the next
        // one sees.
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
                // An empty group is not reported: with three permissions all granted, only
                // onPermissionsGranted fires.
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    /**
     * 权限被拒绝且不再显示申请理由（用户选择了不再询问）
     */
    public static boolean permissionPermanentlyDenied(Activity activity, String permission) {
        // This is also true before the permission has ever been requested, because
        // shouldShowRequestPermissionRationale returns false in that state as well.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
