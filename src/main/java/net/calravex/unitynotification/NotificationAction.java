/*
 * Holds one notification action's identifier, title, icon, foreground flag and the game object and
 * method that receive it, and makes it Parcelable so it can travel inside an Intent or Bundle.
 * writeToParcel and the private Parcel constructor, reached through CREATOR, must handle the six
 * values in the same order: identifier, title, icon, foreground, gameObject, handlerMethod.
 */
package net.calravex.unitynotification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action button of a notification. A tap sends the identifier to gameObject's handlerMethod
 * through UnityNotificationActionHandler; a foreground action also brings the game forward.
 */
public class NotificationAction implements Parcelable {
    private String identifier;
    private String title;
    private String icon;
    private String gameObject;
    private String handlerMethod;
    private boolean foreground;

    public NotificationAction(String identifier, String title, String icon, boolean foreground,
                              String gameObject, String handlerMethod) {
        this.identifier = identifier;
        this.title = title;
        this.icon = icon;
        this.foreground = foreground;
        this.gameObject = gameObject;
        this.handlerMethod = handlerMethod;
    }

    /**
     * Reads back in exactly the order writeToParcel wrote; a Parcel carries no field names, so
     * swapping two reads would silently put one string into another field.
     */
    private NotificationAction(Parcel in) {
        identifier = in.readString();
        title = in.readString();
        icon = in.readString();
        foreground = in.readByte() != 0;
        gameObject = in.readString();
        handlerMethod = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(icon);
        // The flag travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (foreground ? 1 : 0));
        dest.writeString(gameObject);
        dest.writeString(handlerMethod);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getGameObject() {
        return gameObject;
    }

    public String getHandlerMethod() {
        return handlerMethod;
    }

    public boolean isForeground() {
        return foreground;
    }
}
