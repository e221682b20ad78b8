// Stand-in for Google Sign-In's GoogleSignInAccount (id and email only).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    public GoogleSignInAccount(String id, String email) { this.id = id; this.email = email; }

    public String getId() { return id; }

    public String getEmail() { return email; }

    @Override public String toString() { return "GoogleSignInAccount{id=" + id + ", email=" + email + "}"; }
}
