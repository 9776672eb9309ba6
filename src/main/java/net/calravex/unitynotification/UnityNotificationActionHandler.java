package net.calravex.unitynotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvenia.notification.MainActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Receives a tapped notification action, as NotificationData.buildActionIntent sends it, and
 * passes the action's identifier to its game object and method.
 */
public class UnityNotificationActionHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.UnitySendMessage(intent.getStringExtra("gameObject"), intent.getStringExtra("handlerMethod"),
                intent.getStringExtra("actionId"));
        if (intent.getBooleanExtra("foreground", false)) {
            Intent gameIntent = MainActivity.GetMainActivityIntent(context);
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(gameIntent);
        }
    }
}
