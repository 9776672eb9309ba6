/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the rest of the app. A refreshed
 * token is passed to UnityFCMWrapper to be cached. A data message carrying a "default" entry
 * becomes a local notification through NotificationData, but only while MainActivity reports it is
 * not showing. Tapping that notification opens MainActivity through a PendingIntent built here.
 */
package com.torvenia.notification;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.calravex.unitynotification.NotificationData;

public class FirebaseCloudMessagesService extends FirebaseMessagingService {
    public static final String TAG = "FirebaseCloudMessagesService";

    private static final String channelId = "fcm_default_channel";
    private static final int REQUEST_CODE = 0;
    /**
     * A fixed id, so a new push notification replaces one of these that is still shown instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("onNewToken", "Token refreshed");
        UnityFCMWrapper.storeToken(this, token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> receivedMessageData = remoteMessage.getData();
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // Only the "default" entry is used as the notification text; other data keys are
            // logged and ignored.
            if (receivedMessageData.containsKey("default")) {
                // Skipped while the game is in front. isShowed turns false on pause and destroy,
                // so a backgrounded app still gets the notification.
                if (!MainActivity.IsShowed()) {
                    NotificationData notificationData = NotificationData.CreateFromPush(NOTIFICATION_ID, receivedMessageData.get("default"), null);
                    Log.d(TAG, "NotificationData = " + notificationData.toString());
                    notificationData.Notify(this, GetPendingIntent(), channelId);
                }
            }
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private PendingIntent GetPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clears any activities that sit above an existing MainActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A constant request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras on each call.
        return PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
