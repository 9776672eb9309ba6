/*
 * Runs the VK login flow for Unity as a short-lived Android activity. onCreate starts the SDK
 * login with the scope array passed in the intent. onActivityResult then hands the returned result
 * to the SDK with a callback. The callback turns either the new token or the error into JSON,
 * sends it to the Unity object "VkApi", and closes the activity.
 */
package com.torvenia.vkplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {




    private final static String TAG = "##__VkPlugin_Login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array comes from the SCOPE extra that VkPlugin.GetLoginIntent puts on the intent, so
        // a start without that extra passes null scope to the SDK.
        String[] scope =  getIntent().getStringArrayExtra(VkPlugin.SCOPE);

        VKSdk.login(this,scope);

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The callback is built for each result and fires only if VKSdk recognises the result as
        // its own login result.
        VKCallback<VKAccessToken> authorisationCallback = new VKCallback<VKAccessToken>() {


            @Override
            public void onResult(VKAccessToken res) {
                Log.d(TAG,"VKSdkListener onReceiveNewToken token = " + res);

                JSONObject loginObject = new JSONObject();
                // A failing put is swallowed, and the object is sent with whatever fields were
                // already added.
                try {
                    loginObject.put("accessToken",res.accessToken);
                    loginObject.put("userId",res.userId);
                    // created is divided by 1000 here, e.g. 1500000123456 becomes 1500000123.
                    // VkPlugin.GetAccessToken sends it the same way.
                    loginObject.put("created",res.created / 1000);
                    loginObject.put("expiresIn",res.expiresIn);

                } catch (JSONException e) {

                }

                UnityPlayer.UnitySendMessage("VkApi", "AuthorizeCompleteHandler",loginObject.toString());
                Log.d(TAG,"VKSdkListener onReceiveNewToken Sended to Unity ");

                // Closing here returns the user to the Unity activity; without it this activity
                // would stay on top after login.
                finish();

            }

            @Override
            public void onError(VKError error) {

                Log.d(TAG,"VKSdkListener onAccessDenied error = " + error);
                JSONObject errorObject = new JSONObject();
                try {
                    errorObject.put("errorCode",error.errorCode);
                    errorObject.put("errorMessage",error.toString());


                } catch (JSONException e) {

                }

                UnityPlayer.UnitySendMessage("VkApi", "AuthorizeErrorHandler",errorObject.toString());
                Log.d(TAG,"VKSdkListener onAccessDenied Sended to Unity ");
                finish();
            }

        };



        // VKSdk returns false when the result is not its login result. Only then does the base
        // handler run, neither callback fires, and the activity stays open.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, authorisationCallback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }


    }
}
