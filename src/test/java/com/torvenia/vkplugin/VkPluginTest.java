/*
 * Checks VkPlugin against the VK SDK under Robolectric: which login calls start LoginActivity and
 * with what scope, how LoginActivity reports success or cancellation, the token and logged-in
 * state, API calls and their callback ids, and the reaction to an invalidated token. Every test
 * begins with VkApiServer started, a plain Activity as UnityPlayer.currentActivity and the SDK
 * logged out. Answers that arrive asynchronously are read through logged, which polls the log for
 * an awaited prefix.
 */
package com.torvenia.vkplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vkapi.VkApiServer;

@RunWith(RobolectricTestRunner.class)
public class VkPluginTest {
    private final VkPlugin plugin = new VkPlugin();
    private Activity game;

    @Before
    public void startGameLoggedOut() throws Exception {
        VkApiServer.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        plugin.Init("5123456");
        VKSdk.logout();
    }

    /** What VK's login screen does on success: the SDK saves the token it was given. */
    static void saveToken() {
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.ACCESS_TOKEN, "vk-token");
        params.put(VKAccessToken.USER_ID, "42");
        params.put(VKAccessToken.EXPIRES_IN, "0");
        // CREATED is in milliseconds; the tests below expect the plug-in to report 1500000123,
        // this value divided by 1000 with the remainder dropped.
        params.put(VKAccessToken.CREATED, "1500000123456");
        VKAccessToken.tokenFromParameters(params).save();
    }

    /** Runs the main looper until a message under tag starts with awaited (10 s at most); gives all under tag. */
    static List<String> logged(String tag, String awaited) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list is rebuilt each round, so the result is the whole current log for tag;
            // after 500 rounds of 20 ms it returns whatever was logged, awaited or not.
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                messages.add(item.msg);
            }
            if (messages.stream().anyMatch(message -> message.startsWith(awaited))) {
                break;
            }
            Thread.sleep(20);
        }
        return messages;
    }

    private Intent startedLogin() {
        // Takes the next started activity off Robolectric's queue, so successive calls see
        // successive starts.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void loginStartsLoginActivityOnlyWhileLoggedOut() throws Exception {
        // The scope string is split on '#', so "friends#photos" arrives in the intent as two
        // entries.
        plugin.Login("friends#photos");
        assertArrayEquals(new String[] {"friends", "photos"}, startedLogin().getStringArrayExtra(VkPlugin.SCOPE));

        saveToken();
        // With a token saved, Login wakes the session instead, logs that under its own tag and
        // starts no activity.
        plugin.Login("friends#photos");
        logged("##__VkPlugin", "Session was wakeUP");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // ReLoginWithScope starts LoginActivity even while logged in; none of these steps sends
        // anything to the game.
        plugin.ReLoginWithScope("wall");
        assertArrayEquals(new String[] {"wall"}, startedLogin().getStringArrayExtra(VkPlugin.SCOPE));
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }

    @Test
    public void loginActivityReportsTheTokenOrTheErrorAndFinishes() throws Exception {
        plugin.ReLoginWithScope("friends");
        Intent loginIntent = startedLogin();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        Intent vkLogin = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(VKServiceActivity.class.getName(), vkLogin.getComponent().getClassName());
        // The token is saved before the result is delivered, as the SDK's own login screen would
        // do, so the RESULT_OK path finds it.
        saveToken();
        shadowOf(login).receiveResult(vkLogin, Activity.RESULT_OK, new Intent());
        assertTrue(login.isFinishing());

        LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        vkLogin = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // The cancellation carries the VKError as a registered-object id under the extra the SDK
        // reads; the error report then holds its code.
        Intent error = new Intent().putExtra("vk_extra_error_id", new VKError(VKError.VK_CANCELED).registerObject());
        shadowOf(cancelled).receiveResult(vkLogin, Activity.RESULT_CANCELED, error);
        assertTrue(cancelled.isFinishing());

        // Waiting for the error message also covers the earlier success, so index 0 is the
        // complete handler and index 1 the error; each regex strips the handler name and
        // parentheses to leave the JSON.
        List<String> messages = logged(UnityPlayer.TAG, "VkApi.AuthorizeErrorHandler");
        JSONObject token = new JSONObject(messages.get(0).replaceFirst("^VkApi\\.AuthorizeCompleteHandler\\((.*)\\)$", "$1"));
        assertEquals("vk-token", token.getString("accessToken"));
        assertEquals("42", token.getString("userId"));
        assertEquals(1500000123L, token.getLong("created"));
        assertEquals(0, token.getInt("expiresIn"));
        JSONObject cancel = new JSONObject(messages.get(1).replaceFirst("^VkApi\\.AuthorizeErrorHandler\\((.*)\\)$", "$1"));
        assertEquals(VKError.VK_CANCELED, cancel.getInt("errorCode"));
        assertTrue(cancel.has("errorMessage"));
    }

    @Test
    public void accessTokenStateAndLogout() throws Exception {
        // With no token the plug-in returns an empty JSON object.
        assertEquals("{}", VkPlugin.GetAccessToken());
        assertFalse(VkPlugin.IsLoggedIn());

        saveToken();
        assertTrue(VkPlugin.IsLoggedIn());
        // The token JSON uses the same field names as the login report, with created in seconds.
        JSONObject token = new JSONObject(VkPlugin.GetAccessToken());
        assertEquals("vk-token", token.getString("accessToken"));
        assertEquals(1500000123L, token.getLong("created"));

        plugin.Logout();
        assertFalse(VkPlugin.IsLoggedIn());
    }

    @Test
    public void apiAnswersGoToTheGameWithTheCallbackId() throws Exception {
        // Parameters come as a JSON array of alternating names and values, and "7" is the callback
        // id the reply must carry.
        VkPlugin.API("users.get", "[\"user_ids\",1,\"fields\",\"photo\"]", "7");
        String answer = logged(UnityPlayer.TAG, "VkApi.RequestCompleteHandler").get(0);
        assertTrue(answer, answer.startsWith("VkApi.RequestCompleteHandler("));
        JSONObject reply = new JSONObject(answer.substring("VkApi.RequestCompleteHandler(".length(), answer.length() - 1));
        assertEquals("7", reply.getString("callbackId"));
        assertEquals("1", new JSONObject(reply.getString("data")).getJSONObject("response").getString("user_ids"));

        VkApiServer.stop();
        VkPlugin.API("users.get", "[\"user_ids\",1]", "7");
        // Index 1 because the log still holds the earlier answer; with the server stopped the
        // request fails and the error reply keeps callback id 7.
        String failure = logged(UnityPlayer.TAG, "VkApi.RequestErrorHandler").get(1);
        assertTrue(failure, failure.startsWith("VkApi.RequestErrorHandler({\"callbackId\":\"7\""));

        // A JSON object instead of an array fails while parsing, and the game gets a plain text
        // message rather than JSON.
        VkPlugin.API("users.get", "{\"user_ids\":1}", "8");
        assertTrue(logged(UnityPlayer.TAG, "VkApi.RequestErrorHandler(Parse").get(2).startsWith("VkApi.RequestErrorHandler(Parse request params Exception"));
    }

    @Test
    public void invalidatedTokenStartsLoginWithDefaultScope() throws Exception {
        saveToken();
        assertTrue(VkPlugin.IsLoggedIn());
        // An API error with code 5 reported to the SDK is expected to log out and start login
        // again with the default scope, friends.
        VKSdk.notifySdkAboutApiError(new VKError(5));
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[] {"friends"}, startedLogin().getStringArrayExtra(VkPlugin.SCOPE));
        assertFalse(VkPlugin.IsLoggedIn());
    }
}
