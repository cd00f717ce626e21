/*
 * Builds a plain AdRequest, with no extra options, for the app's ads.
 */
package com.zaltaza.camera.smile.utils;

import com.google.android.gms.ads.AdRequest;

public final class AdsUtils {
    private AdsUtils() {
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }
}
