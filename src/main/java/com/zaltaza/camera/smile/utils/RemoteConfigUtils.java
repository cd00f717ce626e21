/*
 * Supplies the app's FirebaseRemoteConfig with in-app defaults for the keys listed here, and
 * fetches and activates the server values. Until server values are activated, or for a key the
 * server lacks, reads return these defaults. setDefaultsAsync returns a Task that is not awaited,
 * so the defaults may not be in place the moment this method returns.
 */
package com.zaltaza.camera.smile.utils;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigUtils {
    private static final String TAG = LogUtils.makeLogTag(RemoteConfigUtils.class);

    private RemoteConfigUtils() {
    }

    /** The remote config, with the app's defaults for every key it reads. */
    public static FirebaseRemoteConfig getFirebaseRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<>();
        // Numbers are given as long values: 3 clicks before ads, 6 before the rate dialog, 30
        // seconds between messages and 24 hours before rating.
        defaults.put("user_click_count_before_show_ads", 3L);
        defaults.put("user_click_count_before_show_rate", 6L);
        defaults.put("min_time_seconds_between_message", 30L);
        defaults.put("hours_before_show_rate", 24L);
        defaults.put("allowed_payment_dialog_country_codes", "US,GB,CA,AU,DE");
        defaults.put("cost_of_payment", 2L);
        remoteConfig.setDefaultsAsync(defaults);
        return remoteConfig;
    }

    /** Fetches the remote values and activates them. */
    public static void fetchRemoteConfig(FirebaseRemoteConfig remoteConfig, Activity activity) {
        try {
            // Any exception thrown by the fetch is caught below, logged and reported to
            // Crashlytics rather than passed to the caller.
            boolean isActivated = remoteConfig.fetchAndActivate();
            LogUtils.LOGD(TAG, "Remote config fetched, activated: " + isActivated);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Remote config fetch failed", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
