/*
 * Robolectric tests of the "FacebookAuth" plugin through Host: init, isSignIn, signIn and signOut.
 * The login screen is played by answering request code 64206 with an intent whose "token",
 * "user_id" and "email" extras come from login(). Answers are counted per call through
 * Host.Calls.results, so the tests also prove when nothing or more than one result is sent.
 */
package com.evrerex.timemango.facebook.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrerex.timemango.plugin.Host;
import com.facebook.AccessToken;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;


@RunWith(RobolectricTestRunner.class)
public class FacebookAuthTest {
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    static final int NO_RESULT = PluginResult.Status.NO_RESULT.ordinal();

    Host host;

    @Before
    public void setUp() throws Exception {
        // Cleared before the host is built, so a token left by an earlier test is not seen by the
        // plugin.
        AccessToken.setCurrentAccessToken(null);
        host = new Host();
    }

    /** Calls the action from a bridge thread, as Cordova's exec does. */
    Host.Calls exec(String action, Object... args) throws Exception {
        return host.callFromBridge("FacebookAuth", action, args);
    }

    /** Answers the login screen that signIn started, as the activity hands results on. */
    void answerLogin(int resultCode, Intent data) {
        // Takes the request signIn started, checks its request code, hands the result back and
        // idles so the plugin's answer is posted.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull("signIn started the login screen", started);
        assertEquals(64206, started.requestCode);
        shadowOf(host.activity).receiveResult(started.intent, resultCode, data);
        Host.idle();
    }

    /**
     * Builds what the login screen returns; an empty intent is used for the failed-login case.
     */
    static Intent login(String token, String userId, String email) {
        return new Intent().putExtra("token", token).putExtra("user_id", userId).putExtra("email", email);
    }

    @Test
    public void signInAnswersTokenAndGraphEmailThenSignOutClearsIt() throws Exception {
        Host.Calls init = exec("init", "true");
        assertEquals(1, init.results.size());
        assertEquals(OK, init.results.get(0).getStatus());
        // isSignIn answers the strings "true" or "false" as its message.
        assertEquals("false", exec("isSignIn").results.get(0).getMessage());

        Host.Calls signIn = exec("signIn");
        // signIn sends nothing until the login screen returns.
        assertTrue(signIn.results.isEmpty());
        answerLogin(Activity.RESULT_OK, login("tok-1", "user-1", "a@b.c"));
        assertEquals(1, signIn.results.size());
        assertEquals(OK, signIn.results.get(0).getStatus());
        // The answer is JSON with accessToken, userID and email taken from the login result.
        JSONObject o = new JSONObject(signIn.results.get(0).getMessage());
        assertEquals("tok-1", o.getString("accessToken"));
        assertEquals("user-1", o.getString("userID"));
        assertEquals("a@b.c", o.getString("email"));
        // Signing in adds no result to init's callback.
        assertEquals(1, init.results.size());
        assertEquals("true", exec("isSignIn").results.get(0).getMessage());

        Host.Calls signOut = exec("signOut");
        // signOut answers twice: first NO_RESULT keeping the callback, then OK; isSignIn reads
        // "false" afterwards.
        assertEquals(2, signOut.results.size());
        assertEquals(NO_RESULT, signOut.results.get(0).getStatus());
        assertTrue(signOut.results.get(0).getKeepCallback());
        assertEquals(OK, signOut.results.get(1).getStatus());
        assertEquals("false", exec("isSignIn").results.get(0).getMessage());
    }

    @Test
    public void cancelledOrFailedLoginAnswersError() throws Exception {
        exec("init", "false");

        Host.Calls cancelled = exec("signIn");
        answerLogin(Activity.RESULT_CANCELED, null);
        // A cancelled login and an OK login with no extras each answer exactly once with ERROR and
        // leave the user signed out.
        assertEquals(1, cancelled.results.size());
        assertEquals(ERROR, cancelled.results.get(0).getStatus());

        Host.Calls failed = exec("signIn");
        answerLogin(Activity.RESULT_OK, new Intent());
        assertEquals(1, failed.results.size());
        assertEquals(ERROR, failed.results.get(0).getStatus());
        assertEquals("false", exec("isSignIn").results.get(0).getMessage());
    }
}
