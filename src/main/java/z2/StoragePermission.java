/*
 * Checks the write-storage permission and requests it when it is missing; from Android 10 on it
 * always counts as held.
 */
package z2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The storage permission the e-ticket download needs (request code 17). */
public final class StoragePermission {

    private StoragePermission() {
    }

    /** True when held; otherwise asks for it (answer in onRequestPermissionsResult, code 17). */
    public static boolean checkStoragePermission(Activity activity) {
        if (hasStoragePermission(activity)) {
            return true;
        }
        // Code 17 must match the one the screen checks in onRequestPermissionsResult. Returning
        // false tells the caller to wait for that answer before it downloads.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
        return false;
    }

    /** From Android 10 on, downloads need no storage permission (the manifest asks up to API 28). */
    public static boolean hasStoragePermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
