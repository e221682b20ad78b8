// Stand-in for the Facebook SDK's LoginManager, no real service.
// logInWithReadPermissions starts an Intent (action "stubs.facebook.LOGIN", extra "permissions") for result
// with request code REQUEST_CODE (64206). The result intent carries extras "token", "user_id" and optional "email":
// RESULT_OK with a token -> current AccessToken + onSuccess; RESULT_CANCELED -> onCancel; otherwise onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "stubs.facebook.LOGIN";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EMAIL = "email";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {}

    public static LoginManager getInstance() { return INSTANCE; }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
                return true;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
            if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
                callback.onError(new FacebookException("login failed: resultCode=" + resultCode + ", no token in result"));
                return true;
            }
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_EMAIL));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
            return true;
        });
    }

    /**
     * Starts a local intent instead of the Facebook login screen, so an activity handling that
     * action must return the result.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the current token; the SDK also clears the current profile.
     */
    public void logOut() { AccessToken.setCurrentAccessToken(null); }
}
