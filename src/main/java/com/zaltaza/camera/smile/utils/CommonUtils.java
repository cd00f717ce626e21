package com.zaltaza.camera.smile.utils;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Whether value lies in [min, max], both ends included. */
    public static boolean isBetween(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
