/*
 * Checks when MainActivity shows the rate dialog, the remove-ads offer or an interstitial,
 * depending on the stored click count, install time, earlier answers and device country. start()
 * builds the activity for a given country and click count, then swaps in an interstitial that
 * always reports loaded and only counts show() calls, so showings are seen through sAdsShown.
 * Helpers idle the main looper after each action, and dialog() returns the latest alert only while
 * it is showing.
 */
package com.zaltaza.camera.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.zaltaza.camera.smile.ui.SettingActivity;
import com.zaltaza.camera.smile.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngagementTest {
    /**
     * Reset in start() and raised only by the replacement interstitial.
     */
    static int sAdsShown;

    // The device, then MainActivity with a loaded interstitial that counts its showings.
    static MainActivity start(String country, long clicks) {
        Application app = RuntimeEnvironment.getApplication();
        CameraControlsTest.device(country);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefUtils.setUserClickAmount(app, clicks);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        sAdsShown = 0;
        // Set after setup so it replaces whatever ad the activity made; with isLoaded true, every
        // decision to show reaches show().
        ReflectionHelpers.setField(activity, "mInterstitialAd", new InterstitialAd(activity) {
            @Override
            public boolean isLoaded() {
                return true;
            }

            @Override
            public void show() {
                sAdsShown++;
            }
        });
        return activity;
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void skipThenRateDialogLaterCancelRate() {
        Application app = RuntimeEnvironment.getApplication();
        // An install time 25 hours back, together with 4 clicks, lets the gallery click bring up
        // the rate dialog.
        app.getSharedPreferences("smile_camera", Context.MODE_PRIVATE).edit()
                .putLong("time_of_installation", System.currentTimeMillis() - 25 * 3600_000L).apply();
        // Neutral, negative and positive in turn: only neutral leaves the rated flag false, and
        // only positive opens the store page.
        int[] buttons = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        Intent store = null;
        for (int i = 0; i < 3; i++) {
            PrefUtils.setRatedShow(app, false);
            MainActivity activity = start("us", 4);
            // The settings click only opens SettingActivity with no dialog, while the gallery
            // click brings up the rate prompt.
            click(activity, R.id.settings);
            assertNull(dialog());
            assertEquals(SettingActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            click(activity, R.id.gallery);
            AlertDialog dialog = dialog();
            assertEquals("Enjoying Smile Camera? Please rate it.", shadowOf(dialog).getMessage().toString());
            dialog.getButton(buttons[i]).performClick();
            idle();
            assertEquals(i > 0, PrefUtils.isRatedShow(app));
            store = shadowOf(activity).getNextStartedActivity();
            assertEquals(i == 2, store != null);
            assertEquals(0, sAdsShown);
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltaza.camera.smile", store.getDataString());
        // With 5 clicks the gallery click offers ad removal instead.
        click(start("us", 5), R.id.gallery);
        assertEquals("Remove all ads for $2?", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void paymentDialogOnceForAllowedCountryElseAd() {
        // At 2 clicks the settings click offers ad removal, marks the offer as shown and shows no
        // ad.
        MainActivity activity = start("us", 2);
        click(activity, R.id.settings);
        assertEquals("Remove all ads for $2?", shadowOf(dialog()).getMessage().toString());
        assertTrue(PrefUtils.isPaymentShow(activity));
        assertEquals(0, sAdsShown);
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The first pass sees the flag left by the offer and shows one ad, then clears the flag,
        // so fr gets no offer only because of its country.
        for (String country : new String[] {"us", "fr"}) {
            activity = start(country, 2);
            click(activity, R.id.settings);
            assertNull(dialog());
            assertEquals(1, sAdsShown);
            PrefUtils.setPaymentShow(activity, false);
        }
    }
}
