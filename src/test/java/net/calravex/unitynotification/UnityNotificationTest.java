/*
 * Checks the alarm-based notification plug-in end to end under Robolectric: SetNotification
 * schedules an alarm, sending its PendingIntent runs UnityNotificationManager.onReceive, which
 * posts the notification, and tapping an action reaches UnityNotificationActionHandler and the
 * game. One test calls NotificationData directly to check the fallbacks for a missing title, icons
 * and picture and the lookup of a raw sound.
 */
package net.calravex.unitynotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torvenia.ghostmatch3.resources.R;
import com.torvenia.notification.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * SetNotification takes UnityPlayer.currentActivity as its context for the PendingIntent and
     * AlarmManager, so every test starts with a resumed MainActivity there.
     */
    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFiresAndItsActionReachesTheGame() throws Exception {
        ArrayList<NotificationAction> actions = new ArrayList<>();
        actions.add(new NotificationAction("collect", "Collect", "", true, "Notifications", "OnAction"));
        // Taken before scheduling, since the trigger time is System.currentTimeMillis() at the
        // call plus the 60000 ms delay, so it must be at least before + 60000.
        long before = System.currentTimeMillis();

        UnityNotificationManager.SetNotification(7, 60000, "Lives", "Your lives are full", "Lives are back",
                "", "", "ic_large_notify", 0xFF6A1B9A, "default", true, true, actions);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);
        // Sends the alarm at once; the broadcast is delivered on the main looper, hence the idle.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = posted().get(0);
        assertEquals(1, posted().size());
        assertEquals("Lives are back", notification.tickerText.toString());
        assertEquals("Lives", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A picture name was given, so the big-picture style is expected; the last test shows an
        // unresolvable picture giving big-text style instead.
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(0xFF6A1B9A, notification.color);
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Sound name "default" is expected to resolve to the system notification sound, which the
        // plug-in logs under its own tag.
        assertTrue(logged("UnityNotificationManager").contains("sound uri = /system/notification_sound"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        assertEquals("Collect", notification.actions[0].title.toString());
        // A foreground action, so besides the message to the game the handler starts MainActivity
        // with FLAG_ACTIVITY_NEW_TASK, which starting an activity from a receiver's context
        // requires.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("Notifications.OnAction(collect)"), logged(UnityPlayer.TAG));
        Intent brought = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), brought.getComponent().getClassName());
        assertTrue((brought.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void eachNotificationFiredWhileTheGameIsNotRunningKeepsItsOwnAction() throws Exception {
        for (int id = 1; id <= 2; id++) {
            ArrayList<NotificationAction> actions = new ArrayList<>();
            actions.add(new NotificationAction("gift" + id, "Open", "", false, "Notifications", "OnGift"));
            UnityNotificationManager.SetNotification(id, 1000, "Gift", "A gift", "", "", "", "", 0, "", false, false, actions);
        }
        // Cleared after scheduling so the alarms fire as they would with no game running; posting
        // and the action tap must work from the receiver's context alone.
        UnityPlayer.currentActivity = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Both notifications carry same-shaped action intents; tapping id 1's action must still
        // deliver gift1, so posting the second must not overwrite the first's action.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The action is not foreground, so only the message to the game is checked.
        assertEquals(Collections.singletonList("Notifications.OnGift(gift1)"), logged(UnityPlayer.TAG));
    }

    @Test
    public void missingTitleIconAndPictureFallBackAndRawSoundIsFound() {
        // Null ticker, title and large icon, names that match no resource, color -1 and no
        // actions; Notify gets a null content intent and its own channel id.
        NotificationData.CreateFromParams(null, null, "Come back", "no_such_icon", null, "no_such_picture",
                -1, "notifications", false, false, 3, null).Notify(app, null, "test_channel");

        Notification notification = posted().get(0);
        assertEquals("Ghost Match 3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_notify, notification.getSmallIcon().getResId());
        // The missing picture falls back to big-text style, and a sound name matching a raw
        // resource logs that resource's id as the URI path.
        assertEquals("android.app.Notification$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(logged("UnityNotificationManager").contains("sound uri = /" + R.raw.notifications));
    }
}
