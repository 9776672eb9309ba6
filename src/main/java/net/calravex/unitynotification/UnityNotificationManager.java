package net.calravex.unitynotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvenia.notification.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Schedules the game's local notifications with AlarmManager and posts each one when its alarm
 * fires. A tap on the notification opens the game's activity.
 */
public class UnityNotificationManager extends BroadcastReceiver {
    private static final String TAG = "UnityNotificationManager";
    private static final String CHANNEL_ID = "unity_notification_channel";

    /**
     * Called from Unity. The notification is posted delayMs milliseconds from now. A later call
     * with the same id replaces the pending alarm.
     */
    public static void SetNotification(int id, long delayMs, String title, String message, String ticker,
                                       String smallIcon, String largeIcon, String picture, int color,
                                       String soundName, boolean vibrate, boolean lights,
                                       ArrayList<NotificationAction> actions) {
        Activity activity = UnityPlayer.currentActivity;
        NotificationData data = NotificationData.CreateFromParams(ticker, title, message, smallIcon, largeIcon,
                picture, color, soundName, vibrate, lights, id, actions);
        Log.d(TAG, "Schedule " + data + " in " + delayMs + " ms");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, data.CreateIntent(activity),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationData data = NotificationData.CreateFromIntent(intent);
        Log.d(TAG, "Notify " + data);
        PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra("id", 0),
                MainActivity.GetMainActivityIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        data.Notify(context, contentIntent, CHANNEL_ID);
    }
}
