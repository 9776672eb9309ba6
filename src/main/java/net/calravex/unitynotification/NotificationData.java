/*
 * Holds everything needed to post one notification and turns it into an Android Notification.
 * Instances come from three factories: explicit parameters, the extras of an Intent written by
 * CreateIntent with the same keys, or a push message that gets default color, sound and vibration.
 * Notify builds the notification, creates its channel on Android O and later, and posts it under
 * id. Icons, sound and picture are resolved by resource name only when the notification is built,
 * and every action gets its own broadcast PendingIntent aimed at UnityNotificationActionHandler.
 */
package net.calravex.unitynotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public class NotificationData {
    private static final String TAG = "UnityNotificationManager";
    private static final String UNITY_APP_ICON = "app_icon";
    private static final String NOTIFY_ICON_LARGE = "ic_large_notify";
    private static final String NOTIFY_ICON_STAT = "ic_stat_notify";
    private static final String DEFAULT_SOUND = "default";
    /**
     * Sentinel that leaves the builder's color unset. CreateFromIntent defaults a missing color to
     * 0, which is not this value, so 0 is still applied.
     */
    private static final int NO_COLOR = -1;
    private static final int DEFAULT_COLOR = 0xFF4444;

    private int id;
    private String ticker;
    private String title;
    private String message;
    private String soundName;
    private String smallIconResource;
    private String largeIconResource;
    private String pictureName;

    public String getMessage() {
        return message;
    }

    private int color;
    private boolean vibrate;
    private boolean lights;
    /**
     * May be null; CreateNotification then adds no action buttons.
     */
    private ArrayList<NotificationAction> actions;

    /**
     * vibrate and lights start off; every other field stays null or 0 unless a factory sets it.
     */
    private NotificationData() {
        this.vibrate = false;
        this.lights = false;
    }

    static NotificationData CreateFromParams(String ticker,
                                             String title,
                                             String message,
                                             String smallIcon,
                                             String largeIcon,
                                             String picture,
                                             int color,
                                             String soundName,
                                             boolean vibrate,
                                             boolean lights,
                                             int id, ArrayList<NotificationAction> actions) {
        NotificationData data = new NotificationData();
        data.ticker = ticker;
        data.title = title;
        data.message = message;
        data.smallIconResource = smallIcon;
        data.largeIconResource = largeIcon;
        data.pictureName = picture;
        data.color = color;
        data.soundName = soundName;
        data.vibrate = vibrate;
        data.lights = lights;
        data.id = id;
        data.actions = actions;

        return data;
    }

    /**
     * The reverse of CreateIntent. A missing extra gives 0 for ints, false for booleans and null
     * for strings.
     */
    static NotificationData CreateFromIntent(Intent intent) {
        NotificationData data = new NotificationData();
        data.ticker = intent.getStringExtra("ticker");
        data.title = intent.getStringExtra("title");
        data.message = intent.getStringExtra("message");
        data.id = intent.getIntExtra("id", 0);
        data.color = intent.getIntExtra("color", 0);
        data.soundName = intent.getStringExtra("sound");
        data.vibrate = intent.getBooleanExtra("vibrate", false);
        data.lights = intent.getBooleanExtra("lights", false);
        data.largeIconResource = intent.getStringExtra("l_icon");
        data.smallIconResource = intent.getStringExtra("s_icon");
        data.pictureName = intent.getStringExtra("pic");
        Bundle actBundle = intent.getBundleExtra("actionsBundle");
        data.actions = null;
        // Actions are restored only when the nested bundle is present; otherwise the list stays
        // null.
        if(actBundle != null)
            data.actions = actBundle.getParcelableArrayList("actions");

        return data;
    }

    /**
     * A push sets only the id and message plus the defaults below. Title, ticker and icons stay
     * null, so CreateNotification falls back to the app name and the default icon names.
     */
    public static NotificationData CreateFromPush(int id, String message, ArrayList<NotificationAction> actions) {
        NotificationData data = new NotificationData();
        data.id = id;
        data.message = message;
        data.color = DEFAULT_COLOR;
        data.soundName = DEFAULT_SOUND;
        data.vibrate = true;
        data.actions = actions;

        return data;
    }

    /**
     * Packs every field into an intent for UnityNotificationManager. The actions list travels
     * inside a nested Bundle under "actions", which CreateFromIntent unpacks.
     */
    Intent CreateIntent(Activity activity) {
        Intent notificationIntent = new Intent(activity, UnityNotificationManager.class);
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("color", color);
        notificationIntent.putExtra("sound", soundName);
        notificationIntent.putExtra("vibrate", vibrate);
        notificationIntent.putExtra("lights", lights);
        notificationIntent.putExtra("l_icon", largeIconResource);
        notificationIntent.putExtra("s_icon", smallIconResource);
        notificationIntent.putExtra("pic", pictureName);
        Bundle actBundle = new Bundle();
        actBundle.putParcelableArrayList("actions", actions);
        notificationIntent.putExtra("actionsBundle", actBundle);

        return notificationIntent;
    }

    public void Notify(Context ctx, PendingIntent pendingIntent, String channelId) {
        Notification notification = CreateNotification(ctx, pendingIntent, channelId);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel is created on every call, named after
        // the application label, at default importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getApplicationName(ctx), NotificationManager.IMPORTANCE_DEFAULT);
            Log.d(TAG, "Channel for create = " + channel);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if(notificationManager != null) {
            // Posting under an id that is already shown replaces that notification.
            notificationManager.notify(id, notification);
        }
    }

    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the label is a literal string kept in nonLocalizedLabel instead of
        // a string resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private Notification CreateNotification(Context ctx, PendingIntent pendingIntent, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        Resources res = ctx.getResources();
        String pkgName = ctx.getPackageName();
        // The BigTextStyle lets a long message expand. The same style object later receives the
        // title, unless a resolvable picture replaces it.
        builder.setContentIntent(pendingIntent).setAutoCancel(true).setContentText(message).setStyle(style.bigText(message));

        // Color is applied only from Lollipop on and only when it is not NO_COLOR. For example, a
        // push carries DEFAULT_COLOR, so it is applied.
        if (color != NO_COLOR && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
        }

        if (IsNotEmpty(ticker)) {
            builder.setTicker(ticker);
        }

        // A null or empty title falls back to the application label, in both the collapsed and the
        // expanded view.
        if (IsNotEmpty(title)) {
            builder.setContentTitle(title).setStyle(style.setBigContentTitle(title));
        } else {
            String applicationName = getApplicationName(ctx);
            builder.setContentTitle(applicationName).setStyle(style.setBigContentTitle(applicationName));
        }

        // The small icon comes from GetIconId: first the given name, then ic_stat_notify, then
        // app_icon.
        int smallRes = GetIconId(smallIconResource, NOTIFY_ICON_STAT, ctx);
        Log.d(TAG, "Small icon id =" + smallRes);
        builder.setSmallIcon(smallRes);
        int largeRes = GetIconId(largeIconResource, NOTIFY_ICON_LARGE, ctx);
        Log.d(TAG, "Large icon id =" + largeRes);
        // The large icon is optional and a 0 id leaves it unset. Through the fallbacks, an absent
        // ic_large_notify still yields the app icon.
        if (largeRes != 0) {
            Bitmap bmp = BitmapFactory.decodeResource(res, largeRes);
            builder.setLargeIcon(bmp);
        }

        if (IsNotEmpty(soundName)) {
            Uri sound;
            Log.d(TAG, "Set sound with name =" + soundName);
            if (soundName.equals(DEFAULT_SOUND)) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                sound = Uri.parse("android.resource://" + pkgName + "/"
                        + res.getIdentifier("raw/" + soundName, null, ctx.getPackageName()));
            }
            Log.d(TAG, "sound uri = " + sound.getEncodedPath());
            builder.setSound(sound);
        }

        if (lights) {
            // Green light, 2000 ms on and 2000 ms off.
            builder.setLights(Color.GREEN, 2000, 2000);
        }

        // A picture that resolves to a drawable swaps the BigTextStyle for a BigPictureStyle. Its
        // expanded title is then the message, not the title. A name that does not resolve keeps
        // the text style.
        if (IsNotEmpty(pictureName)) {
            int pictureId = res.getIdentifier(pictureName, "drawable", pkgName);
            if (pictureId != 0) {
                NotificationCompat.BigPictureStyle bps = new NotificationCompat.BigPictureStyle();
                bps.setBigContentTitle(message);
                bps.bigPicture(BitmapFactory.decodeResource(res, pictureId));
                builder.setStyle(bps);
            }
        }

        if (actions != null) {
            for (int i = 0; i < actions.size(); i++) {
                NotificationAction act = actions.get(i);
                // Stays 0, meaning no icon, when the action's icon name is empty or does not
                // resolve to a drawable.
                int actionIconId = 0;
                if (act.getIcon() != null && act.getIcon().length() > 0)
                    actionIconId = res.getIdentifier(act.getIcon(), "drawable", pkgName);

                // The notification id is the broadcast request code and the action's identifier is
                // the intent action, so each action keeps its own PendingIntent and extras.
                builder.addAction(new NotificationCompat.Action.Builder(actionIconId, act.getTitle(), buildActionIntent(ctx, act, id)).build());
            }
        }

        // Only the vibration default is requested; sound and lights were set explicitly above.
        if (vibrate) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        return builder.build();
    }

    /**
     * Resolves an icon by name and stops at the first non-zero id. The order is the requested
     * drawable, the default name as a drawable, app_icon as a mipmap, then app_icon as a drawable.
     * It returns 0 when none of these exist.
     */
    private int GetIconId(String iconName, String defaultIconName, Context context) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        int resId = 0;
        if (IsNotEmpty(iconName))
            resId = res.getIdentifier(iconName, "drawable", pkgName);

        if (resId == 0) {
            resId = res.getIdentifier(defaultIconName, "drawable", pkgName);
        }

        if (resId == 0) {
            resId = res.getIdentifier(UNITY_APP_ICON, "mipmap", pkgName);
        }

        if (resId == 0) {
            resId = res.getIdentifier(UNITY_APP_ICON, "drawable", pkgName);
        }

        return resId;
    }

    /**
     * Each broadcast carries the notification id, the action identifier, and the Unity game object
     * and method to call, plus a foreground flag, for the handler to route it.
     */
    private static PendingIntent buildActionIntent(Context context, NotificationAction action, int id) {
        // Uses the posting context, so no running Unity player is needed.
        Intent actionIntent = new Intent(context, UnityNotificationActionHandler.class);
        actionIntent.setAction(action.getIdentifier());
        actionIntent.putExtra("id", id);
        actionIntent.putExtra("gameObject", action.getGameObject());
        actionIntent.putExtra("handlerMethod", action.getHandlerMethod());
        actionIntent.putExtra("actionId", action.getIdentifier());
        actionIntent.putExtra("foreground", action.isForeground());
        // FLAG_UPDATE_CURRENT refreshes the extras when a matching PendingIntent already exists.
        return PendingIntent.getBroadcast(context, id, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Both null and "" count as empty.
     */
    private Boolean IsNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Used for logging; null fields print as "null".
     */
    @Override
    public String toString() {
        return "NotificationData{" +
                "id=" + id +
                ", ticker='" + ticker + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", smallIconResource='" + smallIconResource + '\'' +
                ", largeIconResource='" + largeIconResource + '\'' +
                ", pictureName='" + pictureName + '\'' +
                ", color=" + color +
                ", soundName='" + soundName + '\'' +
                ", vibrate=" + vibrate +
                ", lights=" + lights +
                ", actions=" + actions +
                '}';
    }
}
