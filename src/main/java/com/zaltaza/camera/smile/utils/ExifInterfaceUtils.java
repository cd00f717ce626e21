/*
 * Writes EXIF metadata into saved photos. A clockwise rotation in degrees is first turned into an
 * EXIF orientation string. That string is then stored either alone, or after a fixed list of
 * camera, exposure and GPS attributes is copied from another file. Each public write catches any
 * exception, logs it and reports it to Crashlytics, so a photo whose metadata cannot be written
 * stays as it is and the caller goes on.
 */
package com.zaltaza.camera.smile.utils;

import android.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class ExifInterfaceUtils {
    private static final String TAG = LogUtils.makeLogTag(ExifInterfaceUtils.class);

    // attributes of the camera's original picture kept in the compressed copy
    private static final String[] COPIED_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    private ExifInterfaceUtils() {
    }

    /** The EXIF orientation value, as a String, of a clockwise rotation; NORMAL when not a right angle. */
    public static String getExifOrientationByDegree(int degrees) {
        int orientation;
        switch (degrees) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // The ExifInterface orientation constants are ints, and both writers pass the value on to
        // setAttribute, so it is turned into a String here. For example, 90 gives
        // ORIENTATION_ROTATE_90, while 45 or -90 fall to ORIENTATION_NORMAL.
        return String.valueOf(orientation);
    }

    /** Writes the orientation into the file's EXIF; failures are logged only. */
    public static void safeWriteTagOrientationExif(String path, String orientation) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            // The file is not changed until saveAttributes, which rewrites it with the tags set
            // above.
            exif.saveAttributes();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Could not write the exif orientation of " + path, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Copies the common EXIF attributes of the original file into the file, then writes the
     * orientation; failures are logged only.
     */
    public static void safeCopyOriginalExifAndWriteTagOrientation(String path, String originalPath,
                                                                  String orientation) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // The copied tags are set on the in-memory target first. None of them is
            // TAG_ORIENTATION, so the orientation set next is always the given one.
            copyAttributes(originalPath, exif);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Could not write the exif of " + path, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // an unreadable original only loses its attributes: the orientation is still written
    private static void copyAttributes(String originalPath, ExifInterface target) {
        try {
            ExifInterface original = new ExifInterface(originalPath);
            for (String tag : COPIED_TAGS) {
                String value = original.getAttribute(tag);
                // A tag the original lacks is skipped, so the target keeps any value it already
                // had for that tag instead of having it cleared.
                if (value != null) {
                    target.setAttribute(tag, value);
                }
            }
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Could not read the exif of " + originalPath, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
