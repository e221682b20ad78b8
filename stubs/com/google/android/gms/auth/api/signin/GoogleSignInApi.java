// Stand-in for Google Sign-In's GoogleSignInApi: reads the result intent, no real service.
// Result intent extras: "id" (account id; success when present and non-empty) and "email" (optional).
// On success that account becomes the signed-in one (GoogleSignIn.getLastSignedInAccount returns it).
// A null intent or one without "id" gives a failed result whose Status carries a message.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";

    public GoogleSignInApi() {}

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(false, "sign-in cancelled: no result intent"));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return new GoogleSignInResult(null, new Status(false, "sign-in failed: no account in result"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_EMAIL));
        GoogleSignIn.account = account;
        return new GoogleSignInResult(account, new Status(true, "success"));
    }
}
