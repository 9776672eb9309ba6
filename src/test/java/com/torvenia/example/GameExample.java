/*
 * Drives the notification, FCM and VK plug-ins in one run under Robolectric, in the order a
 * session would: token request, a scheduled notification and its action, VK login and one API
 * call, then a push while paused. Each step whose answer comes asynchronously is followed by
 * waitForGame, which idles the main looper until the expected handler name appears in the
 * Unity-tag log. The same log and the notification manager's posted list are what the end of the
 * run reads.
 */
package com.torvenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.torvenia.notification.FirebaseCloudMessagesService;
import com.torvenia.notification.MainActivity;
import com.torvenia.notification.UnityFCMWrapper;
import com.torvenia.vkplugin.LoginActivity;
import com.torvenia.vkplugin.VkPlugin;
import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;

import net.calravex.unitynotification.NotificationAction;
import net.calravex.unitynotification.UnityNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import vkapi.VkApiServer;

/**
 * The start: plays the game's part once. Android (Robolectric) launches MainActivity, then the calls that the
 * game's scripts make follow, and what reaches the game and what is posted is printed. It asserts nothing.
 * Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles the main looper, then scans every message logged under the Unity tag for one
     * containing method. It repeats up to 500 times with a 20 ms sleep, about 10 s plus idling
     * time, and returns quietly if the message never comes.
     */
    private static void waitForGame(String method) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
                if (item.msg.contains(method)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void playTheGamesPart() throws Exception {
        // setup() runs the activity through create, start and resume, so it is shown and becomes
        // UnityPlayer.currentActivity, which SetNotification below uses as its context.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();

        UnityFCMWrapper.getToken();
        waitForGame("TokenSuccessHandler");

        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(new NotificationAction("play", "Play", "", true, "Notifications", "OnAction"));
        // Id 1 with a delay of 3600000 ms, one hour; the single action is a foreground one, so
        // tapping it also starts the game's activity.
        UnityNotificationManager.SetNotification(1, 3600000, "Lives", "Your lives are full", "Lives are back",
                "", "", "", 0xFF6A1B9A, "default", true, true, actions);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the alarm's PendingIntent at once instead of waiting the hour; that runs
        // UnityNotificationManager.onReceive, and idling the looper lets notification 1 be posted.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Taps the first action; UnityNotificationActionHandler sends OnAction to the game and,
        // since the action is foreground, starts the main activity that the print below takes off
        // the queue.
        shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
        waitForGame("OnAction");
        System.out.println("The foreground action started " + shadowOf(app).getNextStartedActivity().getComponent());

        VkApiServer.start();
        VkPlugin vk = new VkPlugin();
        // Login with "friends#photos" starts LoginActivity while logged out; that started intent
        // is taken from the queue and used to build the activity for real.
        vk.Init("5123456");
        vk.Login("friends#photos");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // VK's login screen: the SDK saves the token it hands back, and the screen returns RESULT_OK.
        Map<String, String> token = new HashMap<>();
        token.put(VKAccessToken.ACCESS_TOKEN, "example-token");
        token.put(VKAccessToken.USER_ID, "1");
        token.put(VKAccessToken.EXPIRES_IN, "86400");
        VKAccessToken.tokenFromParameters(token).save();
        // Answers LoginActivity's own start-for-result with RESULT_OK after the token was saved
        // above, so the plug-in reports a successful login to the game.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // Parameters are a JSON array of alternating names and values; the last argument is the
        // callback id carried back in the reply that waitForGame waits for.
        VkPlugin.API("users.get", "[\"user_ids\",1,\"fields\",\"photo\"]", "1");
        waitForGame("RequestCompleteHandler");
        System.out.println("GetAccessToken: " + VkPlugin.GetAccessToken());

        // Pausing clears MainActivity's shown flag; a push that arrives while the game is shown
        // posts nothing, so without this the push below would leave no notification.
        game.pause();
        Robolectric.setupService(FirebaseCloudMessagesService.class).onMessageReceived(
                new RemoteMessage("fcm-sender", Collections.singletonMap("default", "Come back, the ghosts miss you"), null));
        VkApiServer.stop();

        System.out.println("What reached the game:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("  " + item.msg);
        }
        System.out.println("Posted notifications:");
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  " + posted.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
