/*
 * Checks that a push handled by MyFirebaseMessagingService opens the expected address, both
 * through the posted notification's tap intent and through MainActivity started with the push's
 * extras. pushOpensStoreOrWebLink sets the device state once, then calls push three times; each
 * call builds the service and then MainActivity. A Play link is expected as the https Play page
 * until a store activity resolves its market URI, and as that market URI afterwards. Each push
 * must leave exactly one notification, so a later post has to replace the earlier one.
 */
package com.zaltaza.camera.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zaltaza.camera.smile.firebase.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void pushOpensStoreOrWebLink() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        push("play", "com.example.app", "https://play.google.com/store/apps/details?id=com.example.app");
        push("web", "https://example.com/news", "https://example.com/news");
        // A store app that resolves the market URI. It is registered only after the first two
        // pushes, so the first Play push finds none.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.app")), store);
        push("play", "com.example.app", "market://details?id=com.example.app");
    }

    // Posts the push, then gives its extras to MainActivity: both must open the expected address.
    private void push(String linkType, String link, String expected) {
        Intent message = new Intent().putExtra("from", "sender").putExtra("gcm.notification.body", "News " + linkType)
                .putExtra("linkType", linkType).putExtra("link", link);
        // startCommand(0, 1) hands message to the service with flags 0 and start id 1, as a
        // delivered push.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("News " + linkType, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent gives the intent wrapped in the PendingIntent, that is, what a tap on the
        // notification would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(expected, open.getDataString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtras(message)).create().get();
        // The activity is expected to finish at once and leave the address to the activity it
        // starts.
        assertTrue(activity.isFinishing());
        assertEquals(expected, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
