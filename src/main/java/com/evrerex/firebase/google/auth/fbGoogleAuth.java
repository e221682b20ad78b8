/*
 * Bridges Google Sign-In to a Cordova JavaScript caller through the actions init, isSignIn, signIn
 * and signOut. Each action stores its callback in the static connectionCallbackContext, answers at
 * once with a kept-open NO_RESULT, and posts the real work to the UI thread, which later sends
 * results through that stored callback. init must come first because it builds
 * mGoogleSignInClient, which sign-in and sign-out use. signIn tries a silent sign-in and, if that
 * fails, launches the interactive sign-in activity, whose outcome returns through
 * onActivityResult; successful paths end in onConnected, which reports the account id and email as
 * JSON.
 */
package com.evrerex.firebase.google.auth;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class fbGoogleAuth extends CordovaPlugin
{
    private static String TAG = "TimeMango";
    /**
     * Set from the first init argument; when false, l_log writes nothing. It starts true, so calls
     * made before init are logged.
     */
    private boolean mDebug = true;

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the sign-in activity's result.
     */
    private static final int RC_SIGN_IN = 9001;


    /**
     * Built on the UI thread by fb_init and null until that runnable has run; _signIn,
     * startSignInIntent and _signOut all use it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Static and shared by all actions: each action overwrites it, so every asynchronous result
     * goes to the callback of the most recent action call.
     */
    public static CallbackContext connectionCallbackContext = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            // Boolean.valueOf yields true only for the string "true" in any letter case, so any
            // other value turns debug logging off; getString throws JSONException if no argument
            // was passed.
            mDebug = Boolean.valueOf(args.getString(0));

            connectionCallbackContext = callbackContext;

            fb_init();

            // NO_RESULT with keepCallback sends nothing to JavaScript but keeps the callback open,
            // so the OK that fb_init's runnable sends later can still reach it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        else if (action.equals("isSignIn")) {

            connectionCallbackContext = callbackContext;

            // The answer arrives later from _isSignIn on the UI thread, either through onConnected
            // or as an "error permissions" ERROR.
            isSignIn();

            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        else if (action.equals("signIn")) {

            connectionCallbackContext = callbackContext;

            signIn();

            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        else if (action.equals("signOut")) {

            connectionCallbackContext = callbackContext;

            signOut();

            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }

        // Unknown actions return false, which Cordova reports to JavaScript as an invalid action.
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


        // The client is built on the UI thread, and execute returns before this runnable runs,
        // which is why execute answers with NO_RESULT first.
        cordova.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run(){
                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                // Build a GoogleSignInClient with the options specified by gso.
                mGoogleSignInClient = GoogleSignIn.getClient(cordova.getActivity(), gso);

                l_log( "fb_init() ok" );
                // Sent without keepCallback, so this OK closes the init callback on the JavaScript
                // side.
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                connectionCallbackContext.sendPluginResult(result);
            }
        });
        l_log( "fb_init end" );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        l_log( "onActivityResult" );

        // Other request codes skip this block and go straight to super.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // The signed in account is stored in the result.
                GoogleSignInAccount signedInAccount = result.getSignInAccount();

                l_log( "onActivityResult ok" );
                onConnected(signedInAccount);

            } else {
                // If the status carries no message, the text sent becomes "error null" through
                // string concatenation.
                String message = result.getStatus().getStatusMessage();

                l_log("onActivityResult fail message=" + message);
                if (connectionCallbackContext != null) {
                    PluginResult rs = new PluginResult(PluginResult.Status.ERROR, "error " + message);
                    rs.setKeepCallback(true);
                    connectionCallbackContext.sendPluginResult(rs);
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Reports an account to the stored callback: OK with user_id and email when an account is
     * given, otherwise an ERROR string. Every result keeps the callback open so later results can
     * follow. Called from onActivityResult, _isSignIn and the silent sign-in listener.
     */
    private void onConnected(GoogleSignInAccount signedInAccount) {
        if (signedInAccount != null) {
            String account_id = signedInAccount.getId();

            l_log("onConnected " + " email=" + signedInAccount.getEmail());

            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("user_id", account_id);
                jsonParam.put("email", signedInAccount.getEmail());

                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonParam);
                result.setKeepCallback(true);
                connectionCallbackContext.sendPluginResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "json error");
                result.setKeepCallback(true);
                connectionCallbackContext.sendPluginResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "error");
                result.setKeepCallback(true);
                connectionCallbackContext.sendPluginResult(result);
            }
        } else {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "error signedInAccount is null");
            result.setKeepCallback(true);
            connectionCallbackContext.sendPluginResult(result);
        }

    }

    private void isSignIn()
    {

        cordova.getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run(){
                _isSignIn();
            }
        });
    }


    /**
     * Checks the last account Google Sign-In remembers against options built the same way as in
     * fb_init. It needs no client, so it does not depend on init, but it still answers through
     * connectionCallbackContext.
     */
    private void _isSignIn()
    {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(cordova.getActivity());

        // hasPermissions compares the account's granted scopes with those the options request
        // (basic profile and email); a match is reported through onConnected.
        if (GoogleSignIn.hasPermissions(account, gso.getScopeArray())) {
            // Already signed in.
            // The signed in account is stored in the 'account' variable.
            onConnected( account );

        } else {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "error permissions" );
            result.setKeepCallback( true );
            connectionCallbackContext.sendPluginResult( result );
        }
    }

    private void _signIn() {
        l_log("_signIn start");
            // Passing the activity ties the listener to it, so the listener is removed if the
            // activity stops before the task finishes.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener(cordova.getActivity(), new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        l_log("signInSilently(): success");
                        onConnected( task.getResult() );

                    } else {
                        // Any silent failure falls back to the interactive flow; that result
                        // arrives in onActivityResult, not in this listener.
                        l_log("signInSilently(): failure " + task.getException());
                        startSignInIntent();
                    }
                }
            });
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

    private void startSignInIntent() {
        l_log( "startSignInIntent start" );

        // Must be registered before the activity starts, so that Cordova delivers its result to
        // this plugin's onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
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

        mGoogleSignInClient.signOut()
            .addOnCompleteListener(cordova.getActivity(), new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Both outcomes keep the callback open; failure sends only the bare text
                    // "error".
                    if (task.isSuccessful()) {
                        l_log("signOut(): success");
                        PluginResult rs = new PluginResult(PluginResult.Status.OK);
                        rs.setKeepCallback(true);
                        connectionCallbackContext.sendPluginResult(rs);
                    } else {
                        l_log("signOut(): failed");
                        PluginResult rs = new PluginResult(PluginResult.Status.ERROR, "error");
                        rs.setKeepCallback(true);
                        connectionCallbackContext.sendPluginResult(rs);
                    }
                }
            });
    }
}
