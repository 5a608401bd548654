/*
 * Tracks whether push was registered and whether the system lets the app post notifications. Each
 * getInstance call returns a new object around the given context, but it also overwrites a static
 * application context. The registered flag is static as well, so isEnabled reflects whichever
 * instance registered.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Push messages: registering asks the user, where Android requires it, to allow notifications;
 * push is enabled once registered and allowed.
 */
public class PushService {

    private static Context appContext;
    private static boolean registered;
    private final Context context;

    private PushService(Context context) {
        this.context = context;
    }

    public static PushService getInstance(Context context) {
        // The application context is kept for isEnabled, which is static and gets no context of
        // its own.
        appContext = context.getApplicationContext();
        return new PushService(context);
    }

    public void register() {
        // Permission is asked only on Android 13 (TIRAMISU) or later, and only when the context is
        // an Activity and the permission is not yet granted. From a non-Activity context, no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The user's answer arrives in that activity's onRequestPermissionsResult with request
            // code 18.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 18);
        }
        // Set whether or not the user grants permission; isEnabled checks the system setting
        // separately.
        registered = true;
    }

    public static boolean isEnabled() {
        // All three must hold: registered in this process, a context stored, and notifications
        // switched on in the system settings.
        return registered && appContext != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled();
    }
}
