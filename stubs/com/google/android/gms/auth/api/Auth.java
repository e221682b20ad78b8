// Stand-in for Google Sign-In's Auth entry point (Auth.GoogleSignInApi).
// A sign-in result intent carries extras "id" (required for success) and "email" (optional); see GoogleSignInApi.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
    private Auth() {}

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
