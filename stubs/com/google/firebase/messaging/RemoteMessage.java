// Stand-in for Firebase Cloud Messaging's RemoteMessage: read from a message's extras, where "from" is
// the sender, "gcm.notification.body" the notification's body, and the other keys (less the
// "gcm." and "google." ones) the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String KEY_FROM = "from";
    private static final String KEY_NOTIFICATION_BODY = "gcm.notification.body";

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();
    private final Notification mNotification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        mFrom = asString(extras.get(KEY_FROM));
        for (String key : extras.keySet()) {
            if (!key.equals(KEY_FROM) && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                mData.put(key, asString(extras.get(key)));
            }
        }
        mNotification = extras.containsKey(KEY_NOTIFICATION_BODY)
                ? new Notification(asString(extras.get(KEY_NOTIFICATION_BODY))) : null;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
