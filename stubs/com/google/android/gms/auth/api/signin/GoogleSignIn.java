// Stand-in for Google Sign-In's GoogleSignIn: holds the process-wide signed-in account, no real service.
// An account is set only by a successful result intent (extras "id", optional "email") read through
// Auth.GoogleSignInApi.getSignInResultFromIntent; GoogleSignInClient.signOut() clears it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
    static volatile GoogleSignInAccount account;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) { return account; }

    /** True when the account is non-null (the stand-in grants every scope). */
    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) { return account != null; }
}
