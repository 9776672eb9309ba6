/*
 * Bridges Unity calls to the VK Android SDK and reports results back to the Unity object "VkApi".
 * Init starts a shared token tracker and initialises the SDK, so it has to run before the other
 * calls. Login and ReLoginWithScope take "#"-separated scope strings and open LoginActivity
 * through GetLoginIntent. GetAccessToken and IsLoggedIn answer synchronously. API runs a request
 * asynchronously and returns its result through UnitySendMessage, tagged with the caller's
 * callbackId.
 */
package com.torvenia.vkplugin;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkPlugin {

    private final static String TAG = "##__VkPlugin";

    private final static String[] defaultScope = new String[] {
            "friends"
    };


    public static final String CALLBACKID = "callbackId";
    public static final String DATA = "data";
    public static final String SCOPE = "scope";


    // Vk Access Token Tracker
    private static VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                Log.d(TAG, "AccessToken invalidated");
                StartLoginActivity(defaultScope);
            }
        }
    };


    /**
     * The id must be a decimal integer string; anything else throws NumberFormatException from
     * parseInt before the SDK is initialised.
     */
    public void Init(String id) {

        vkAccessTokenTracker.startTracking();
        VKSdk.customInitialize(UnityPlayer.currentActivity.getApplication(), Integer.parseInt(id), null);
    }


    public void Login(String scopeStr) {
        Log.d(TAG, "Login  scope = " + scopeStr);
        // For example, "friends#photos" becomes ["friends", "photos"], while an empty string gives
        // one empty scope entry.
        final String[] scope = scopeStr.split("#");
        VKSdk.wakeUpSession(UnityPlayer.currentActivity.getApplicationContext(),  new VKCallback<VKSdk.LoginState>() {
            @Override
            public void onResult(VKSdk.LoginState res) {
                // Only LoggedOut opens the login screen; an existing session just logs, and any
                // other state does nothing.
                switch (res) {
                    case LoggedIn:
                        Log.d(TAG, "Session was wakeUP");
                        break;
                    case LoggedOut:
                        StartLoginActivity(scope);
                        break;
                    default:
                        break;
                }
            }

            // Wake-up errors are dropped, and Unity receives no message for them.
            @Override
            public void onError(VKError error) {

            }
        });

    }

    /**
     * Unlike Login, this skips the session check and opens login even when already logged in, for
     * example to request extra scopes.
     */
    public void ReLoginWithScope(String scopeStr ){

        Log.d(TAG, "ReLoginWithScope  scope = " + scopeStr);

        String[] scope = scopeStr.split("#");
        StartLoginActivity(scope);
    }


    private static void StartLoginActivity(String[] scope) {
        Intent intent = GetLoginIntent(scope);
        UnityPlayer.currentActivity.startActivity(intent);

    }


    private static Intent GetLoginIntent(String[] scope){
        Intent intent = new Intent(UnityPlayer.currentActivity, LoginActivity.class);
        intent.putExtra(SCOPE,  scope);
        // CLEAR_TOP clears any activities above an existing LoginActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public void Logout(){
        if (VKSdk.isLoggedIn()) {
            VKSdk.logout();
        }
    }

    public static  boolean IsLoggedIn(){
        return VKSdk.isLoggedIn();
    }


    /**
     * Returns "{}" when there is no current token, so Unity has to handle an empty object.
     */
    public static   String GetAccessToken(){

        JSONObject tokenParam = new JSONObject();
        VKAccessToken accessToken = VKAccessToken.currentToken();
        if(accessToken != null) {
            try {
                tokenParam.put("accessToken", accessToken.accessToken);
                tokenParam.put("userId", accessToken.userId);
                // created is sent in seconds, as LoginActivity sends it.
                tokenParam.put("created", accessToken.created / 1000);
                tokenParam.put("expiresIn", accessToken.expiresIn);
            } catch (JSONException e) {

            }
        }
        Log.d(TAG, "Call GetAccessToken return to unity");
        return tokenParam.toString();

    }



    public static  void API(String method,String paramsJson , final String callbackId){

        try {

            Log.d(TAG,"Call API method = " + method + " params = " + paramsJson + " callbackId = " + callbackId);
            // paramsJson is a flat JSON array of alternating keys and values, for example
            // ["user_ids","1","fields","photo"], which VKParameters.from pairs up.
            JSONArray pairs = new JSONArray(paramsJson);
            String[] params = new String[pairs.length()];
            for(int i=0;i<pairs.length();i++) {
                params[i] = pairs.getString(i);
            }

            VKRequest request = new VKRequest(method,VKParameters.from(params));
            Log.d(TAG, "Create request and execute " + request);
            // Each listener callback echoes the callbackId so Unity can match the reply to its
            // request.
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    UnityPlayer.UnitySendMessage("VkApi", "RequestCompleteHandler", GetResponce(response.json.toString(),callbackId));
                    Log.d(TAG, "VKRequestListener onComplete Sended to Unity responce");
                }
                @Override
                public void onError(VKError error) {
                    UnityPlayer.UnitySendMessage("VkApi", "RequestErrorHandler",GetResponce(error.toString(),callbackId));
                    Log.d(TAG, "VKRequestListener onError Sended to Unity error");
                }
            });

        }
        catch (JSONException exception) {
            // This message is plain text rather than GetResponce JSON, so it carries no
            // callbackId.
            UnityPlayer.UnitySendMessage("VkApi", "RequestErrorHandler", "Parse request params Exception" + exception.toString());
        }

    }


    /**
     * data is stored as a string, not as nested JSON. For example, callbackId "7" with data
     * {"a":1} gives {"callbackId":"7","data":"{\"a\":1}"}.
     */
    public static String GetResponce(String data,String callbackId){
        JSONObject responce = new JSONObject();
        try {
            responce.put(CALLBACKID,callbackId);
            responce.put(DATA,data);
        } catch (JSONException e) {

        }
        return  responce.toString();
    }



}
