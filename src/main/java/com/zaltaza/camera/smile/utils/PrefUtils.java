/*
 * Reads and writes each setting and counter under its own key in one private preferences file.
 * When a key was never written, the read returns a fixed default. Every write goes through apply,
 * which queues the disk write in the background while later reads already see the new value. The
 * selected preview size is stored as two ints per camera, and the installation time is written by
 * its own first read.
 */
package com.zaltaza.camera.smile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.images.Size;
import com.zaltaza.camera.smile.enumeration.CameraFlashState;

/**
 * The user's settings and the app's counters, kept in the "smile_camera" SharedPreferences.
 */
public final class PrefUtils {
    /**
     * Old values stay under their old names, so renaming the file or any key below makes users
     * lose what they already saved.
     */
    private static final String PREFS_NAME = "smile_camera";

    private static final String KEY_USER_CLICK_AMOUNT = "user_click_amount";
    private static final String KEY_FLASH_STATE = "flash_state";
    private static final String KEY_BACK_CAMERA = "back_camera";
    private static final String KEY_SELECTED_SIZE_BACK = "selected_size_back";
    private static final String KEY_SELECTED_SIZE_FRONT = "selected_size_front";
    private static final String KEY_AUTO_PHOTO = "auto_photo";
    private static final String KEY_SHAKE_PHONE_DETECTION = "shake_phone_detection";
    private static final String KEY_OPENING_EYES = "opening_eyes";
    private static final String KEY_HAPPINESS = "happiness";
    private static final String KEY_AUTO_PHOTO_DELAY = "auto_photo_delay";
    private static final String KEY_SHAKE_PHONE_SENSITIVITY = "shake_phone_sensitivity";
    private static final String KEY_PHOTO_COMPRESSION_QUALITY = "photo_compression_quality";
    private static final String KEY_ADS_ON = "ads_on";
    private static final String KEY_PAYMENT_SHOW = "payment_show";
    private static final String KEY_RATED_SHOW = "rated_show";
    private static final String KEY_TIME_OF_INSTALLATION = "time_of_installation";
    private static final String KEY_GEO_IP_LOOKUP_URL = "geo_ip_lookup_url";

    /**
     * These suffixes are added to a size key, so the back camera's width is stored under
     * selected_size_back_width.
     */
    private static final String WIDTH = "_width";
    private static final String HEIGHT = "_height";

    private PrefUtils() {
    }

    /**
     * getSharedPreferences gives the same instance for the same name within a process, so every
     * helper here works on one shared in-memory copy.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getUserClickAmount(Context context) {
        // Starts at 0. Only setUserClickAmount replaces the total, and there is no increment here,
        // so a count is raised by reading it, adding and writing it back.
        return prefs(context).getLong(KEY_USER_CLICK_AMOUNT, 0L);
    }

    public static void setUserClickAmount(Context context, long amount) {
        prefs(context).edit().putLong(KEY_USER_CLICK_AMOUNT, amount).apply();
    }

    public static CameraFlashState getFlashState(Context context) {
        // The flash is stored as CameraFlashState's int state and mapped back through
        // getValueByState. FLASH_AUTO's state is the default.
        return CameraFlashState.getValueByState(
                prefs(context).getInt(KEY_FLASH_STATE, CameraFlashState.FLASH_AUTO.getState()));
    }

    public static void setFlashState(Context context, CameraFlashState flashState) {
        putInt(context, KEY_FLASH_STATE, flashState.getState());
    }

    public static boolean isBackCamera(Context context) {
        return prefs(context).getBoolean(KEY_BACK_CAMERA, true);
    }

    public static void setBackCamera(Context context, boolean isBack) {
        putBoolean(context, KEY_BACK_CAMERA, isBack);
    }

    /** The preview size chosen for the camera, Constants.FULL_SCREEN_PREVIEW when none. */
    public static Size getPrefSelectedSize(Context context, boolean isBack) {
        // Each camera has its own pair of keys, so switching between back and front keeps both
        // choices.
        String key = isBack ? KEY_SELECTED_SIZE_BACK : KEY_SELECTED_SIZE_FRONT;
        SharedPreferences prefs = prefs(context);
        int width = prefs.getInt(key + WIDTH, 0);
        int height = prefs.getInt(key + HEIGHT, 0);
        // A missing or non-positive side returns the 0x0 FULL_SCREEN_PREVIEW instance. Saving
        // FULL_SCREEN_PREVIEW through the setter stores 0 and 0, so it also reads back as full
        // screen.
        return width > 0 && height > 0 ? new Size(width, height) : Constants.FULL_SCREEN_PREVIEW;
    }

    public static void setPrefSelectedSize(Context context, boolean isBack, Size size) {
        String key = isBack ? KEY_SELECTED_SIZE_BACK : KEY_SELECTED_SIZE_FRONT;
        // Both ints go through one editor, so the width and height are applied together.
        prefs(context).edit()
                .putInt(key + WIDTH, size.getWidth())
                .putInt(key + HEIGHT, size.getHeight())
                .apply();
    }

    public static boolean isAutoPhotoOn(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_PHOTO, true);
    }

    public static void setAutoPhotoOn(Context context, boolean isOn) {
        putBoolean(context, KEY_AUTO_PHOTO, isOn);
    }

    public static boolean isShakePhoneDetectionOn(Context context) {
        return prefs(context).getBoolean(KEY_SHAKE_PHONE_DETECTION, true);
    }

    public static void setIsShakePhoneDetectionOn(Context context, boolean isOn) {
        putBoolean(context, KEY_SHAKE_PHONE_DETECTION, isOn);
    }

    /** Threshold of eyes opening, in percent. */
    public static int getOpeningEyesSelectedId(Context context) {
        // Defaults to 20 when never chosen; the smiling threshold below defaults to 30.
        return prefs(context).getInt(KEY_OPENING_EYES, 20);
    }

    public static void setOpeningEyesSelectedId(Context context, int percent) {
        putInt(context, KEY_OPENING_EYES, percent);
    }

    /** Threshold of smiling, in percent. */
    public static int getHappinessSelectedId(Context context) {
        return prefs(context).getInt(KEY_HAPPINESS, 30);
    }

    public static void setHappinessSelectedId(Context context, int percent) {
        putInt(context, KEY_HAPPINESS, percent);
    }

    /** Delay between two automatic photos, in milliseconds. */
    public static int getAutoPhotoDelayMillis(Context context) {
        // Defaults to 2000, that is two seconds.
        return prefs(context).getInt(KEY_AUTO_PHOTO_DELAY, 2000);
    }

    public static void setAutoPhotoDelayMillis(Context context, int delayMillis) {
        putInt(context, KEY_AUTO_PHOTO_DELAY, delayMillis);
    }

    public static int getShakePhoneSensitivity(Context context) {
        // The default comes from ShakeSensitivity.MIDDLE by way of Constants.
        return prefs(context).getInt(KEY_SHAKE_PHONE_SENSITIVITY, Constants.DEFAULT_SHAKE_SENSITIVITY);
    }

    public static void setShakePhoneSensitivity(Context context, int sensitivity) {
        putInt(context, KEY_SHAKE_PHONE_SENSITIVITY, sensitivity);
    }

    /** JPEG quality of the saved photos, in percent. */
    public static int getPhotoCompressionQualitySelectedId(Context context) {
        // Defaults to 100, the highest JPEG quality.
        return prefs(context).getInt(KEY_PHOTO_COMPRESSION_QUALITY, 100);
    }

    public static void setPhotoCompressionQualitySelectedId(Context context, int percent) {
        putInt(context, KEY_PHOTO_COMPRESSION_QUALITY, percent);
    }

    public static boolean isAdsOn(Context context) {
        // Ads stay on until false is stored, while the payment and rate flags below start as
        // false.
        return prefs(context).getBoolean(KEY_ADS_ON, true);
    }

    public static void setAdsOn(Context context, boolean isOn) {
        putBoolean(context, KEY_ADS_ON, isOn);
    }

    public static boolean isPaymentShow(Context context) {
        return prefs(context).getBoolean(KEY_PAYMENT_SHOW, false);
    }

    public static void setPaymentShow(Context context, boolean isShown) {
        putBoolean(context, KEY_PAYMENT_SHOW, isShown);
    }

    public static boolean isRatedShow(Context context) {
        return prefs(context).getBoolean(KEY_RATED_SHOW, false);
    }

    public static void setRatedShow(Context context, boolean isShown) {
        putBoolean(context, KEY_RATED_SHOW, isShown);
    }

    /** Time of the first call, taken as the time of installation. */
    public static long getTimeOfInstallationInMillis(Context context) {
        SharedPreferences prefs = prefs(context);
        // contains, rather than a zero default, tells the first call from later ones, so the
        // stored time is never replaced once it has been written.
        if (prefs.contains(KEY_TIME_OF_INSTALLATION)) {
            return prefs.getLong(KEY_TIME_OF_INSTALLATION, 0L);
        }
        long now = System.currentTimeMillis();
        // The time is both stored and returned. Because apply keeps it in the shared in-memory
        // copy at once, a later call in the same process already finds the key.
        prefs.edit().putLong(KEY_TIME_OF_INSTALLATION, now).apply();
        return now;
    }

    public static String getGeoIpLookupUrl(Context context) {
        // Returns the built-in lookup address until setGeoIpLookupUrl stores another one.
        return prefs(context).getString(KEY_GEO_IP_LOOKUP_URL, "http://api.wipmania.com/json");
    }

    public static void setGeoIpLookupUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_GEO_IP_LOOKUP_URL, url).apply();
    }
}
