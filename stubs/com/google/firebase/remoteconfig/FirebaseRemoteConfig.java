// Stand-in for Firebase Remote Config: there is no server here, so it serves the defaults it was given.
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    private final Map<String, Object> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    /** Replaces the defaults. */
    public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /** No server to fetch from: nothing is activated. */
    public boolean fetchAndActivate() {
        Log.d(TAG, "fetchAndActivate: no server, serving the defaults");
        return false;
    }

    /** The value as a long; 0 when absent or not a number. */
    public synchronized long getLong(String key) {
        Object value = mDefaults.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Not a long for " + key + ": " + value);
            }
        }
        return 0L;
    }

    /** The value as a string; "" when absent. */
    public synchronized String getString(String key) {
        Object value = mDefaults.get(key);
        return value == null ? "" : value.toString();
    }
}
