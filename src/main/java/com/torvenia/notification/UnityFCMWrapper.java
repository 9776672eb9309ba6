/*
 * Supplies the FCM registration token to Unity. getToken returns a token cached in
 * SharedPreferences if there is one; otherwise it asks Firebase Instance ID asynchronously and
 * caches the answer. Results reach Unity through UnitySendMessage, calling TokenSuccessHandler or
 * TokenFailureHandler on the "Aws.SNS.FCMObject" game object. storeToken is also called by the
 * messaging service when Firebase refreshes the token, so the next getToken call can return the
 * cached value.
 */
package com.torvenia.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

public class UnityFCMWrapper {
    private static final String PROPERTY_TOKEN = "firebase_token";
    private static final String TAG = "UnityFCMWrapper";

    public static void getToken() {
        // Needs UnityPlayer.currentActivity to be set. The application context is kept for the
        // callback, which uses it to store the token.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        String token = getSavedToken(context);
        // getSavedToken returns "" rather than null when nothing is cached, so an empty check
        // covers both cases.
        if (!TextUtils.isEmpty(token)) {
            Log.d(TAG, "Token found in store");
            CompleteTokenHandler(token);
            return;
        }
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure Unity gets the literal "fail", and nothing is cached, so the
                        // next call asks Firebase again.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            UnityPlayer.UnitySendMessage("Aws.SNS.FCMObject", "TokenFailureHandler", "fail");
                            return;
                        }
                        // Get new Instance ID token
                        String tok = task.getResult().getToken();
                        Log.w(TAG, "TOKEN received");
                        // Unity is told first, then the token is persisted. apply updates the
                        // in-memory preferences at once and writes to disk in the background.
                        CompleteTokenHandler(tok);
                        storeToken(context, tok);
                    }
                });
    }

    private static void CompleteTokenHandler(String token) {
        UnityPlayer.UnitySendMessage("Aws.SNS.FCMObject", "TokenSuccessHandler", token);
    }

    private static SharedPreferences getPreferences(Context context) {
        // The preferences file is named after UnityPlayer's simple class name and is private to
        // the app.
        return context.getSharedPreferences(UnityPlayer.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static void storeToken(Context context, String token) {
        final SharedPreferences prefs = getPreferences(context);
        Log.i(TAG, "Saving token");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_TOKEN, token);
        editor.apply();
    }

    public static String getSavedToken(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString(PROPERTY_TOKEN, "");
        // A missing entry and an empty stored value both come back as "".
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Token not found.");
            return "";
        }
        return registrationId;
    }
}
