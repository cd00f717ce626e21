/*
 * Names new photo files, makes them known to the media store and finds the newest image in it.
 * createOutputMediaFile picks a free file name in the app's folder under the public pictures
 * directory. broadcastFile then asks the media scanner to index that file. Once the scan is done,
 * it can record the file's content Uri in a static field, which getLastMediaScanned reads and
 * clearLastMediaScanned resets. getLatestMedia queries the media store on its own for the newest
 * image by date taken.
 */
package com.zaltaza.camera.smile.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaza.camera.smile.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StorageUtils {
    private static final String TAG = LogUtils.makeLogTag(StorageUtils.class);

    // content Uri of the last file the media scanner reported; set from the scanner's thread
    private static volatile Uri sLastMediaScanned;

    /** The newest image of the media store. */
    public static class Media {
        /**
         * The media store row id that uri is built from.
         */
        public long id;
        public Uri uri;
        /**
         * The image's rotation in degrees, taken from the store's ORIENTATION column.
         */
        public int orientation;
    }

    private StorageUtils() {
    }

    /**
     * A new file IMG_yyyyMMdd_HHmmss[suffix].[extension] in the app's folder of the public pictures;
     * when that name is taken, IMG_yyyyMMdd_HHmmss[suffix]_[counter].[extension].
     */
    public static File createOutputMediaFile(Context context, String suffix, String extension, Date date)
            throws IOException {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // An existing folder passes the isDirectory check. mkdirs also creates missing parent
        // folders, and when it fails, for example because a plain file has that name, an
        // IOException is thrown.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Failed to create directory " + directory);
        }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        File file = new File(directory, "IMG_" + timeStamp + suffix + "." + extension);
        // The counter starts at 1 and grows until a name is free. Two photos in the same second
        // with the same suffix become IMG_<stamp>.jpg and IMG_<stamp>_1.jpg, and a third becomes
        // _2.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, "IMG_" + timeStamp + suffix + "_" + i + "." + extension);
        }
        return file;
    }

    /**
     * Lets the media scanner know of the file; when it has scanned it, remembers its content Uri
     * as the last scanned and broadcasts the new picture or video as asked.
     */
    public static void broadcastFile(Context context, File file, final boolean isNewPicture,
                                     final boolean isNewVideo, final boolean setLastScanned) {
        // The callback holds only the application context, since it may run after the calling
        // activity is gone.
        final Context appContext = context.getApplicationContext();
        MediaScannerConnection.scanFile(appContext, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        LogUtils.LOGD(TAG, "Scanned " + path + " -> " + uri);
                        // A null Uri means the scanner did not add the file, so nothing is
                        // recorded or broadcast.
                        if (uri == null) {
                            return;
                        }
                        if (setLastScanned) {
                            // Written on the scanner callback's thread; volatile makes the new Uri
                            // visible to readers on other threads.
                            sLastMediaScanned = uri;
                        }
                        if (isNewPicture) {
                            // The new picture and new video broadcasts carry the content Uri, so
                            // receivers get the media store entry rather than the file path.
                            appContext.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
                        }
                        if (isNewVideo) {
                            appContext.sendBroadcast(new Intent(Camera.ACTION_NEW_VIDEO, uri));
                        }
                    }
                });
        // legacy broadcast for the scanners of old devices
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static Uri getLastMediaScanned() {
        // Null until a scan with setLastScanned finishes, and null again after
        // clearLastMediaScanned.
        return sLastMediaScanned;
    }

    public static void clearLastMediaScanned() {
        sLastMediaScanned = null;
    }

    /** The newest image of the media store, or null. */
    public static Media getLatestMedia(Context context) {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
        // Sorted newest DATE_TAKEN first, with _ID descending to break ties, so among rows with
        // equal times the highest id comes first.
        String order = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(baseUri, projection, null, null, order);
            // A null cursor or an empty store both return null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Media media = new Media();
            // Columns are read by position in projection order: 0 is _ID and 1 is ORIENTATION.
            media.id = cursor.getLong(0);
            media.uri = ContentUris.withAppendedId(baseUri, media.id);
            media.orientation = cursor.getInt(1);
            return media;
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Could not query the latest media", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // The finally block closes the cursor on every path, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
