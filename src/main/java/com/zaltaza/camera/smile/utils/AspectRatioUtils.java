/*
 * Reduces a size to its simplest width:height ratio by dividing both sides by their greatest
 * common divisor.
 */
package com.zaltaza.camera.smile.utils;

import com.google.android.gms.common.images.Size;

public final class AspectRatioUtils {
    private AspectRatioUtils() {
    }

    /** A short ratio label of the size, such as "16:9" or "4:3". */
    public static String getAspectRatio(Size size) {
        int width = size.getWidth();
        int height = size.getHeight();
        int divisor = gcd(width, height);
        return (width / divisor) + ":" + (height / divisor);
    }

    /**
     * Euclid's algorithm: for 1920 and 1080 the remainders run 840, 240, 120, 0, so the divisor is
     * 120 and the label is 16:9.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }
}
