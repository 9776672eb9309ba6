/*
 * Checks the FCM side of the plug-ins under Robolectric: MainActivity's static launch state, token
 * requests answered to the game, and which pushes FirebaseCloudMessagesService turns into a
 * notification. Results are read from two places, the messages UnityPlayer logs under its tag and
 * the notifications recorded by Robolectric's NotificationManager shadow, through sentToGame and
 * posted.
 */
package com.torvenia.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.torvenia.ghostmatch3.resources.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns, in order, each message logged under the Unity tag, which is how UnitySendMessage
     * calls show up here.
     */
    static List<String> sentToGame() {
        List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void push(java.util.Map<String, String> data) {
        // setupService creates the service and runs onCreate before the message is delivered; the
        // null third argument means the push has a data payload and no notification payload.
        Robolectric.setupService(FirebaseCloudMessagesService.class).onMessageReceived(new RemoteMessage("sender", data, null));
    }

    @Test
    public void mainActivityKeepsLaunchExtrasAndIsShownUntilPaused() {
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.NOTIFICATION_TAG, "https://example.test/bonus")
                .putExtra(MainActivity.TEXT_TAG, "Daily bonus");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // setup() leaves the activity resumed, which counts as shown, and the launch extras are
        // read into static state; pause() below must clear the shown flag.
        assertTrue(MainActivity.IsShowed());
        assertEquals("https://example.test/bonus", MainActivity.GetOpenURL());
        assertEquals("Daily bonus", MainActivity.GetURLContent());
        assertEquals(controller.get(), UnityPlayer.currentActivity);
        controller.pause();
        assertFalse(MainActivity.IsShowed());
        assertEquals(MainActivity.class.getName(), MainActivity.GetMainActivityIntent(app).getComponent().getClassName());
    }

    @Test
    public void getTokenAsksFirebaseOnceAndStoresTheToken() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        UnityFCMWrapper.getToken();
        // The token arrives through a Firebase task, so the looper is idled before checking;
        // exactly one message in the list shows Firebase was asked once.
        shadowOf(Looper.getMainLooper()).idle();

        String token = UnityFCMWrapper.getSavedToken(app);
        assertNotEquals("", token);
        assertEquals(Collections.singletonList("Aws.SNS.FCMObject.TokenSuccessHandler(" + token + ")"), sentToGame());
    }

    @Test
    public void refreshedTokenIsAnsweredFromTheStore() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupService(FirebaseCloudMessagesService.class).onNewToken("refreshed-token");

        // No looper idle here: the token saved by onNewToken must reach the game right away, not
        // after a fresh Firebase request.
        UnityFCMWrapper.getToken();

        assertEquals(Collections.singletonList("Aws.SNS.FCMObject.TokenSuccessHandler(refreshed-token)"), sentToGame());
    }

    @Test
    public void pushWithDefaultPostsNotificationThatOpensTheGame() {
        // No activity is launched in this test, so the static flag is set directly; with it false
        // the game counts as not shown and the push may post.
        MainActivity.isShowed = false;
        push(Collections.singletonMap("default", "Your lives are full"));

        List<Notification> notifications = posted();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Ghost Match 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Pushes use their own channel, and per these assertions fall back to the app's title
        // string and to ic_stat_notify as small icon.
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushPostsNothingWhileShownOrWithoutDefault() {
        // Two pushes that must both be dropped: one while the game is shown, one whose data lacks
        // the default key.
        MainActivity.isShowed = true;
        push(Collections.singletonMap("default", "Your lives are full"));
        MainActivity.isShowed = false;
        push(Collections.singletonMap("other", "Your lives are full"));

        assertTrue(posted().isEmpty());
    }
}
