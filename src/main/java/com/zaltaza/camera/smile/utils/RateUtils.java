/*
 * Connects the three buttons of MaterialDialogHelper's rate dialog to the rated flag in PrefUtils
 * and opens the app's store listing. The listing is tried first through the market scheme and then
 * as a web page. When neither can be opened, the failure is only logged and reported.
 */
package com.zaltaza.camera.smile.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaza.camera.smile.dialog.MaterialDialogHelper;

public final class RateUtils {
    private static final String TAG = LogUtils.makeLogTag(RateUtils.class);

    private RateUtils() {
    }

    /** Asks the user to rate the app: Rate opens the store page, Later asks again later, Cancel never. */
    public static void showDialogRate(final Activity activity) {
        new MaterialDialogHelper(activity).onCreateDialogRate(
                new MaterialDialogHelper.Callback() {
                    @Override
                    public void callingBack() {
                        // The flag is stored before leaving for the store, so it is kept even when
                        // no store page opens.
                        PrefUtils.setRatedShow(activity, true);
                        openStorePage(activity);
                    }
                },
                new MaterialDialogHelper.Callback() {
                    @Override
                    public void callingBack() {
                        // later: the dialog may be shown again
                    }
                },
                new MaterialDialogHelper.Callback() {
                    @Override
                    public void callingBack() {
                        PrefUtils.setRatedShow(activity, true);
                    }
                });
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market scheme, and then
        // the web listing is used instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.LOGE(TAG, "No activity to open the store page", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
