/*
 * Robolectric tests of the "fbGoogleAuth" plugin, driven through Host as the page would call init,
 * isSignIn, signIn and signOut. The sign-in screen is played by answering the activity result for
 * request code 9001 with an intent carrying "id" and "email" extras. setUp signs the Google client
 * out, so each test starts with no account. Answers are checked by status ordinal, keep-callback
 * flag and message.
 */
package com.evrerex.firebase.google.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrerex.timemango.plugin.Host;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;


@RunWith(RobolectricTestRunner.class)
public class fbGoogleAuthTest {
    /**
     * Ordinals, because the PluginResult under test reports its status as an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    static final int NO_RESULT = PluginResult.Status.NO_RESULT.ordinal();

    Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Removes any account an earlier test signed in, so the first isSignIn answers an error.
        GoogleSignIn.getClient(host.activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    /** Calls the action from a bridge thread, as Cordova's exec does. */
    Host.Calls exec(String action, Object... args) throws Exception {
        return host.callFromBridge("fbGoogleAuth", action, args);
    }

    /** Answers the sign-in screen that signIn started, as the activity hands results on. */
    void answerSignIn(int resultCode, Intent data) {
        // Takes the request signIn started, checks its request code and delivers the result back
        // as the activity would; Host.idle then runs the queued work so the plugin's answer is
        // posted.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull("signIn started the sign-in screen", started);
        assertEquals(9001, started.requestCode);
        shadowOf(host.activity).receiveResult(started.intent, resultCode, data);
        Host.idle();
    }

    /**
     * An account answer is OK, keeps the callback open, and carries JSON with "user_id" and
     * "email".
     */
    static void assertAccount(PluginResult r, String id, String email) throws Exception {
        assertEquals(OK, r.getStatus());
        assertTrue(r.getKeepCallback());
        JSONObject o = new JSONObject(r.getMessage());
        assertEquals(id, o.getString("user_id"));
        assertEquals(email, o.getString("email"));
    }

    @Test
    public void signInThroughTheSignInScreenThenSilentlyThenSignOut() throws Exception {
        PluginResult init = exec("init", "true").answer();
        assertEquals(OK, init.getStatus());
        assertFalse(init.getKeepCallback());

        // Before any sign-in, isSignIn answers ERROR with the message "error permissions".
        PluginResult none = exec("isSignIn").answer();
        assertEquals(ERROR, none.getStatus());
        assertEquals("error permissions", none.getStrMessage());

        Host.Calls signIn = exec("signIn");
        // signIn has already posted one result before the screen is answered; the account arrives
        // once the result comes back.
        assertEquals(1, signIn.results.size());
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("email", "g@x.y"));
        assertAccount(signIn.answer(), "g-1", "g@x.y");
        assertAccount(exec("isSignIn").answer(), "g-1", "g@x.y");

        // signed in: the silent sign-in answers, no screen is opened
        assertAccount(exec("signIn").answer(), "g-1", "g@x.y");
        // An empty started-for-result queue shows the second signIn took the silent path.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

        // signOut answers OK with the callback kept, and isSignIn then falls back to ERROR.
        PluginResult out = exec("signOut").answer();
        assertEquals(OK, out.getStatus());
        assertTrue(out.getKeepCallback());
        assertEquals(ERROR, exec("isSignIn").answer().getStatus());
    }

    @Test
    public void cancelledOrFailedSignInAnswersErrorWithTheStatusMessage() throws Exception {
        exec("init", "false");

        Host.Calls cancelled = exec("signIn");
        // A cancelled screen with no data gives an ERROR that keeps the callback and names the
        // cause.
        answerSignIn(Activity.RESULT_CANCELED, null);
        PluginResult r = cancelled.answer();
        assertEquals(ERROR, r.getStatus());
        assertTrue(r.getKeepCallback());
        assertEquals("error sign-in cancelled: no result intent", r.getStrMessage());

        Host.Calls failed = exec("signIn");
        // An OK result whose intent has neither id nor email is reported as a failed sign-in, and
        // no account is left behind.
        answerSignIn(Activity.RESULT_OK, new Intent());
        assertEquals("error sign-in failed: no account in result", failed.answer().getStrMessage());
        assertEquals(ERROR, exec("isSignIn").answer().getStatus());
    }
}
