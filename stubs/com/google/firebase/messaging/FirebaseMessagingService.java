/*
 * Stand-in for Firebase Cloud Messaging's service, whose tokens and deliveries need Google Play
 * services and Google's servers. The host calls onNewToken and onMessageReceived; here they do nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
