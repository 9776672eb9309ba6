/*
 * Stand-in for the Unity engine's UnityPlayer, which the game's Android build supplies. Only the
 * members that the plug-ins call: it renders nothing and runs no scripts, and it logs each message
 * sent to the game under the tag "Unity", so that a run shows what reaches the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    /** The activity that hosts the player, as Unity keeps it for plug-ins. */
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void quit() {
        Log.i(TAG, "player quit");
    }
}
