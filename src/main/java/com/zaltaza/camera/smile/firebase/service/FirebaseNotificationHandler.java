/*
 * Turns Firebase Cloud Messaging messages into a system notification whose tap opens either a Play
 * Store page or a web page, chosen by the "linkType" and "link" data keys.
 * prepareAndSendNotification reads those keys from the message, builds the target Intent with
 * openMarketLink or openWebLink, and hands it to sendNotification.
 * runActionIfGetNotificationInBackground reads the same keys from a Bundle instead, starts the
 * target directly and finishes the calling activity. Both recognize only the "play" and "web"
 * types and ignore anything else.
 */
package com.zaltaza.camera.smile.firebase.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zaltaza.camera.smile.MainActivity;
import com.zaltaza.camera.smile.R;
import com.zaltaza.camera.smile.utils.LogUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FirebaseNotificationHandler {
    private static final String TAG = LogUtils.makeLogTag(FirebaseNotificationHandler.class);

    private static final String NOTIFICATION_LINK_TYPE_KEY = "linkType";
    private static final String NOTIFICATION_LINK_KEY = "link";

    /**
     * A notification is posted only when the message has a notification payload, a non-empty data
     * map, a non-null body and both link keys; otherwise the call returns without effect.
     */
    public static void prepareAndSendNotification(Context context, RemoteMessage remoteMessage) {
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String notificationBody = remoteMessage.getNotification().getBody();
            LogUtils.LOGD(TAG, "Message getBody(): " + notificationBody);

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> notificationData = remoteMessage.getData();
                LogUtils.LOGD(TAG, "Message data payload: " + remoteMessage.getData());

                // Handle data notification payload.
                final String linkType = notificationData.get(NOTIFICATION_LINK_TYPE_KEY);
                final String link = notificationData.get(NOTIFICATION_LINK_KEY);
                if (notificationBody != null && linkType != null && link != null) {
                    // For "play" the link is a package id, not a URL; for "web" it is used as the
                    // URI itself.
                    switch (linkType) {
                        case "play": {
                            final Intent marketLinkIntent = openMarketLink(context, link);
                            sendNotification(context, notificationBody, marketLinkIntent);
                            break;
                        }
                        case "web": {
                            final Intent webLinkIntent = openWebLink(link);
                            sendNotification(context, notificationBody, webLinkIntent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A null bundle, or one missing either key, leaves the activity running untouched.
     */
    public static void runActionIfGetNotificationInBackground(Activity activity, Bundle bundle) {
        if (bundle != null) {
            LogUtils.LOGD(TAG, "runActionIfGetNotificationInBackground method called");
            final Object linkType = bundle.get(NOTIFICATION_LINK_TYPE_KEY);
            final Object link = bundle.get(NOTIFICATION_LINK_KEY);

            if (linkType == null || link == null) {
                return;
            }

            // toString lets extras stored as non-String values still match the case labels.
            final String linkTypeString = linkType.toString();
            final String linkString = link.toString();
            LogUtils.LOGD(TAG, "LinkType:" + linkTypeString + " Link: " + linkString);

            switch (linkTypeString) {
                case "play": {
                    activity.startActivity(openMarketLink(activity, linkString));
                    // Finishing after startActivity removes this activity from the back stack, so
                    // Back does not return to it.
                    activity.finish();
                    break;
                }
                case "web": {
                    activity.startActivity(openWebLink(linkString));
                    activity.finish();
                    break;
                }
            }
        }
    }

    private static void sendNotification(Context context, String body, Intent nextIntent) {
        LogUtils.LOGD(TAG, "Show notification");

        Intent intentNotification = new Intent(context, MainActivity.class);
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The tap target is nextIntent, wrapped with FLAG_ONE_SHOT so the PendingIntent can be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, nextIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String channelId = context.getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_camera_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_camera_launcher))
                        .setContentTitle(context.getString(R.string.app_name)) //Notification bar title
                        .setContentText(body) //Notification bar text
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If the system returns no NotificationManager, nothing is shown and no error is raised.
        if (notificationManager != null) {
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not duplicate it, so repeating
                // this on each call is harmless.
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.app_name) + " channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed id 0 means each new notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    private static Intent openMarketLink(Context context, String link) {
        final Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + link));
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(googlePlayIntent, 0);

        boolean hasGooglePlayApp = false;
        // The first resolver from the com.android.vending package wins. The intent is pinned to
        // that component and given task flags so the store opens in its own task.
        for (ResolveInfo resolveInfo : list) {
            String p = resolveInfo.activityInfo.applicationInfo.packageName;
            if (p.equals("com.android.vending")) {
                ComponentName componentName = new ComponentName(
                        resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                // if GP installed
                hasGooglePlayApp = true;
                googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                googlePlayIntent.setComponent(componentName);
                break;
            }
        }

        // if google play app doesn't install, we will open google play in web browser.
        if (!hasGooglePlayApp) {
            // Without that package, the same id goes to the https Play Store page through a plain
            // view intent, with none of the flags above.
            return openWebLink("https://play.google.com/store/apps/details?id=" + link);
        }

        return googlePlayIntent;
    }

    /**
     * Uri.parse accepts any string, so an unusable link only shows up when the intent is started.
     */
    private static Intent openWebLink(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
