// Stand-in for Google Mobile Ads' MobileAds: there is no ad server here, so initializing only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.d(TAG, "initialize(" + appId + "): no ad server, nothing to do");
    }
}
