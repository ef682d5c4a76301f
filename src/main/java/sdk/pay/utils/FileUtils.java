/*
 * Storage helpers: check and request WRITE_EXTERNAL_STORAGE, remove a plain file sitting where a
 * directory should be, and create a directory tree. Call prepareDirectory before createDirectory,
 * because a file at the path makes exists() true and createDirectory then does nothing. Failures
 * only log a warning, so callers must check the result themselves.
 */
package sdk.pay.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;

/**
 * 存储权限与目录工具
 */
public class FileUtils {
    /**
     * 申请存储权限的请求码
     */
    public static final int STORAGE_REQUEST_CODE = 1;

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asynchronous: the answer arrives in the activity's onRequestPermissionsResult with code 1,
     * which can be handed to EasyPermissions.onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    /**
     * 同名文件占用目录路径时删除该文件
     */
    public static void prepareDirectory(Context context, File dir) {
        // Because of short-circuit evaluation, delete runs only for an existing regular file; a
        // missing path or an existing directory is left alone.
        if (dir.isFile() && !dir.delete()) {
            Logger.warn(context.getPackageName() + " can't delete file " + dir);
        }
    }

    public static void createDirectory(File dir) {
        // mkdirs also creates missing parents, but it returns false when the path already exists,
        // so exists is checked first to avoid a false warning.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.warn("can't create directory " + dir);
        }
    }
}
