/*
 * Reads the app's settings from Firebase Remote Config through one lazily created instance. The
 * first getInstance registers in-app defaults, and every static getter goes through getInstance,
 * so any getter can be called first. The getters return the remote value once fetchConfig's
 * fetchAndActivate has made it active, and the default otherwise.
 */
package t2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote settings (maintenance flag, start-up timeout, hosts opened outside the web
 * views, paperless-by-mail mode), read from remote config over the in-app defaults below.
 */
public class DeviceUtils {

    /**
     * These keys must match the parameter names defined in remote config. A renamed key silently
     * falls back to its default here.
     */
    private static final String KEY_MAINTENANCE = "maintenance_mode";
    private static final String KEY_TIMEOUT = "splash_timeout_seconds";
    private static final String KEY_EXTERNAL_HOSTS = "external_hosts";
    private static final String KEY_DEMAT_MAIL = "demat_mail_mode";

    /**
     * Creation is synchronized in getInstance, so concurrent first calls share one instance.
     */
    private static DeviceUtils instance;
    private final FirebaseRemoteConfig config;

    private DeviceUtils() {
        config = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put(KEY_MAINTENANCE, false);
        // The timeout default is a long because it is read with getLong.
        defaults.put(KEY_TIMEOUT, 10L);
        // An empty default gives an empty host list.
        defaults.put(KEY_EXTERNAL_HOSTS, "");
        defaults.put(KEY_DEMAT_MAIL, false);
        config.setDefaultsAsync(defaults);
    }

    public static synchronized DeviceUtils getInstance() {
        if (instance == null) {
            instance = new DeviceUtils();
        }
        return instance;
    }

    /** Fetches and activates the remote values; the task completes when they are in use. */
    public Task<Boolean> fetchConfig() {
        return config.fetchAndActivate();
    }

    public static boolean isMaintenanceMode() {
        return getInstance().config.getBoolean(KEY_MAINTENANCE);
    }

    public static long getTimeoutSeconds() {
        return getInstance().config.getLong(KEY_TIMEOUT);
    }

    /** Comma-separated hosts whose links open in the browser instead of the web view. */
    public static ArrayList<String> getExternalHosts() {
        ArrayList<String> hosts = new ArrayList<String>();
        // Splitting on commas and trimming turns " a.fr, b.fr,," into [a.fr, b.fr]. An empty value
        // splits into one empty piece, which is skipped.
        for (String host : getInstance().config.getString(KEY_EXTERNAL_HOSTS).split(",")) {
            if (!host.trim().isEmpty()) {
                hosts.add(host.trim());
            }
        }
        return hosts;
    }

    public static boolean isDematMailMode() {
        return getInstance().config.getBoolean(KEY_DEMAT_MAIL);
    }
}
