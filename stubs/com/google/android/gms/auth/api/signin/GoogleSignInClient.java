// Stand-in for Google Sign-In's GoogleSignInClient, no real service.
// getSignInIntent() gives an Intent with action "stubs.gms.SIGN_IN"; the result intent handed back to
// onActivityResult carries extras "id" (required for success) and "email" (optional).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "stubs.gms.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) { this.options = options; }

    public Intent getSignInIntent() { return new Intent(ACTION_SIGN_IN); }

    /** Succeeds with the signed-in account, or fails when none is signed in. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount current = GoogleSignIn.account;
        if (current != null) return Tasks.forResult(current);
        return Tasks.forException(new Exception("sign-in required: no signed-in account"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Tasks.forResult(null);
    }
}
