package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which cannot be had
 * here: the members t2.DeviceUtils calls. Values are the in-app defaults given to setDefaultsAsync
 * until a run or test sets remote values with setRemoteValue; fetchAndActivate then makes them
 * active, as a fetch from the console would.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<String, Object>();
    private final Map<String, Object> remote = new HashMap<String, Object>();
    private final Map<String, Object> active = new HashMap<String, Object>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Never throws here, whereas Firebase throws IllegalStateException when no default FirebaseApp
     * is initialised.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        defaults.putAll(defaultsMap);
        return Tasks.forResult(null);
    }

    /** Completed task; its result tells whether the fetched values changed the active ones. */
    public synchronized Task<Boolean> fetchAndActivate() {
        // Completes at once in this stub, with no network fetch or failure as in Firebase.
        boolean changed = !remote.equals(active);
        active.clear();
        active.putAll(remote);
        return Tasks.forResult(changed);
    }

    /** The stand-in's own call: a value the next fetchAndActivate brings in (null removes it). */
    public synchronized void setRemoteValue(String key, Object value) {
        if (value == null) {
            remote.remove(key);
        } else {
            remote.put(key, value);
        }
    }

    private Object value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }

    public synchronized boolean getBoolean(String key) {
        Object v = value(key);
        if (v == null) {
            return false;
        }
        String s = String.valueOf(v).trim().toLowerCase();
        // Only true, 1, yes and on read as true here, whereas Firebase also takes t and y.
        return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
    }

    public synchronized long getLong(String key) {
        Object v = value(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0L : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized String getString(String key) {
        Object v = value(key);
        return v == null ? "" : String.valueOf(v);
    }
}
