/*
 * Bridges Facebook Login to a Cordova JavaScript caller. init starts the Facebook SDK and
 * registers a LoginManager callback on a new CallbackManager. signIn starts the login flow on the
 * UI thread, onActivityResult feeds the login activity's result to that CallbackManager, and the
 * registered callback fetches the email with a Graph "me" request before sending JSON with the
 * token, user id and email. Results go through the static connectionCallbackContext, which init,
 * signIn and signOut overwrite, while isSignIn answers at once from the cached access token.
 */
package com.evrerex.timemango.facebook.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth extends CordovaPlugin {


    /**
     * Static and overwritten by init, signIn and signOut but not by isSignIn; the login callback
     * sends to whatever callback it holds when login finishes.
     */
    public static CallbackContext connectionCallbackContext = null;

    /**
     * Created in fb_init; onActivityResult forwards into it, so init must run before a login
     * result arrives.
     */
    private CallbackManager callbackManager;

    private static String TAG = "TimeMango";
    private boolean mDebug = true;

    private final Activity getActivity() {
        return cordova.getActivity();
    }

        @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {

            mDebug = Boolean.valueOf(args.getString(0));

            connectionCallbackContext = callbackContext;

            fb_init();
            // fb_init runs synchronously on this thread, so this OK follows setup; without
            // keepCallback it closes the init callback.
            PluginResult r = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(r);
            return true;
        }
        else if (action.equals("isSignIn")) {
            // Answered immediately, without touching the shared callback.
            boolean b = isSignIn();
            PluginResult r = new PluginResult(PluginResult.Status.OK, b );
            callbackContext.sendPluginResult(r);
            return true;
        }
        else if (action.equals("signIn")) {
            l_log("facebook signIn");
            connectionCallbackContext = callbackContext;
            // No immediate result: the callback stays pending until the login callback registered
            // in fb_init sends OK or ERROR.
            signIn();
            return true;
        }
        else if (action.equals("signOut")) {
            connectionCallbackContext = callbackContext;
            signOut();

            // Keeps the callback open so the OK that _signOut sends from the UI thread can still
            // reach it.
            PluginResult rs = new PluginResult(PluginResult.Status.NO_RESULT);
            rs.setKeepCallback(true);
            callbackContext.sendPluginResult(rs);
            return true;
        }
        return false;
    }

    private void l_log(String p_msg_)
    {
        if (mDebug)
        {
            Log.d( TAG, p_msg_);
        }
    }

    private void fb_init() {

        l_log( "fb_init start" );

        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        // The callback is bound to this callbackManager, the same one onActivityResult forwards
        // to, so each init replaces the manager that receives login results.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                l_log( "fb_init onSuccess()" );

                l_log( "fb_init start loginResult=" + loginResult );

                final AccessToken accessToken = loginResult.getAccessToken();

                l_log( "fb_init start a=" + accessToken );

                // The login result carries no email, so a Graph "me" request asking only for the
                // email field fetches it. The reply is sent from this request's asynchronous
                // completion, not from onSuccess.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                if ( response.getError() == null ) {
                                    // optString returns an empty string when the response has no
                                    // email field, so the email key is always present.
                                    String email = response.getJSONObject().optString("email");

                                    try
                                    {
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put( "accessToken", accessToken.getToken() );
                                        jsonObj.put( "userID", accessToken.getUserId() );
                                        jsonObj.put( "email", email );
                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj );
                                        connectionCallbackContext.sendPluginResult( pluginResult );
                                    }
                                    catch ( JSONException e )
                                    {
                                        // Each failure path sends a bare ERROR with no message and
                                        // without keepCallback.
                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR );
                                        connectionCallbackContext.sendPluginResult( pluginResult );
                                    }
                                } else {
                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR );
                                    connectionCallbackContext.sendPluginResult( pluginResult );
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

                l_log( "fb_init onCancel()" );

                // A cancelled login sends the same bare ERROR as onError, so JavaScript cannot
                // tell the two apart.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR );
                connectionCallbackContext.sendPluginResult( pluginResult );

            }

            @Override
            public void onError(FacebookException error) {

                l_log( "fb_init onError()" );

                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR );
                connectionCallbackContext.sendPluginResult( pluginResult );

            }
        });

        l_log( "fb_init end" );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        l_log( "onActivityResult" );

        // Forwards every request code unfiltered and leaves it to the CallbackManager to route the
        // login result to the callback from fb_init.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    // true if a current, unexpired access token exists
    private boolean isSignIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    private void _signIn() {
        l_log( "_signIn start" );

        // Registered first so that Cordova routes the login activity's result to this plugin's
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        // Asks for the public profile and email read permissions; the outcome arrives through the
        // LoginManager callback, not here.
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList( "public_profile", "email" ));

        l_log( "_signIn end" );
    }

    private void signIn() {
        l_log( "signIn start" );

        cordova.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run(){
                _signIn();
            }
        });

        l_log( "signIn end" );
    }


    private void signOut() {
        l_log( "signOut start" );

        cordova.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run(){
                _signOut();
            }
        });

        l_log( "signIn end" );
    }

    private void _signOut() {

        // logOut returns no status, so OK is sent unconditionally right after it.
        LoginManager.getInstance().logOut();


        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK );
        connectionCallbackContext.sendPluginResult( pluginResult );
    }
}
