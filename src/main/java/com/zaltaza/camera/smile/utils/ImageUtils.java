package com.zaltaza.camera.smile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Surface;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Degrees to add to the camera's display rotation for the way the device is held:
     * Surface.ROTATION_180 is the left side of the device up, Surface.ROTATION_90 the right side up.
     * The front camera is mirrored, so its sides are swapped.
     */
    public static int compensateDeviceRotation(Context context, int rotation) {
        boolean isBackCamera = PrefUtils.isBackCamera(context);
        switch (rotation) {
            case Surface.ROTATION_180:
                return isBackCamera ? 90 : 270;
            case Surface.ROTATION_90:
                return isBackCamera ? 270 : 90;
            default:
                return 0;
        }
    }

    /** The bitmap rotated clockwise by degrees; the bitmap itself when there is nothing to turn. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
