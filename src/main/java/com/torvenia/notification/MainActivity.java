/*
 * Hosts the Unity player and keeps static state that other classes read without holding a
 * reference to the activity. isShowed tracks whether the activity is between a resume and a pause
 * or destroy, and FirebaseCloudMessagesService checks it before posting. openURL and URLContent
 * hold the extras of the launching intent for Unity to query. The activity also keeps itself in a
 * static field so that NativeExit can finish the task before ending the process.
 */
package com.torvenia.notification;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity{
    static boolean isShowed = false;
    static String openURL = "";
    static String URLContent = "";
    public static final String NOTIFICATION_TAG = "notification";
    public static final String TEXT_TAG = "text";
    private static MainActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Quits and clears any player still held in this field before super.onCreate runs.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        instance = this;
        // Only a launch carrying the notification extra overwrites these statics. Otherwise the
        // values from an earlier launch remain, and they start as empty strings.
        if(intent.hasExtra(NOTIFICATION_TAG)){
            openURL = intent.getStringExtra(NOTIFICATION_TAG);
            URLContent = intent.getStringExtra(TEXT_TAG);
        }
        isShowed = true;
    }

    @Override
    protected void onDestroy ()
    {
        try {
            super.onDestroy();
        }
        catch (Error e)
        {
            Log.e("mystery_lane", "Exception at onDestroy: "+e);
        }

        isShowed = false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause, so push messages produce notifications whenever the activity is not in
        // front.
        isShowed = false;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            isShowed = true;
        }
        catch (Error e)
        {
            Log.e("mystery_lane", "Exception at onResume: " + e);
            // If an Error is thrown during resume, the whole process is shut down.
            NativeExit();
        }
    }

    public static String GetOpenURL()
    {
        return openURL;
    }
    public static String GetURLContent()
    {
        return URLContent;
    }


    public static void NativeExit(){
        Log.d("mystery_lane", "Native exit, pid: " + android.os.Process.myPid());
        // Skips the finish if the activity is already finishing. instance is nulled afterwards, so
        // a second call only exits.
        if(instance != null && !instance.isFinishing()){
            instance.finishAffinity();
            instance = null;
        }
        System.exit(0);
    }

    public static boolean IsShowed(){
        return isShowed;
    }

    public static Intent GetMainActivityIntent(Context context){
        Resources resources = context.getResources();
        // The class to launch is named at runtime by the bundle_name string resource, which is
        // looked up by name in the app's own package.
        String className = resources.getString(resources.getIdentifier("bundle_name", "string", context.getPackageName()));
        Class<?> activityClass;
        try
        {
            activityClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            activityClass = null;
        }
        return new Intent(context, activityClass);
    }
}
