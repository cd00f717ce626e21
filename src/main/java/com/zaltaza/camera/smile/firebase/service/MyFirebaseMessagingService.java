package com.zaltaza.camera.smile.firebase.service;

import com.zaltaza.camera.smile.utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = LogUtils.makeLogTag(MyFirebaseMessagingService.class);

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.LOGD(TAG, "From: " + remoteMessage.getFrom());
        LogUtils.LOGW(TAG, "Data: " + remoteMessage.getData());

        FirebaseNotificationHandler.prepareAndSendNotification(this, remoteMessage);
    }
}
