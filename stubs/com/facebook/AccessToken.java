// Stand-in for the Facebook SDK's AccessToken: the current token is set by a successful login result
// (extras "token", "user_id", optional "email") and cleared by LoginManager.logOut().
package com.facebook;

public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final String email;

    /** email is what the stand-in's Graph "me" request answers; may be null. */
    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public String getToken() { return token; }

    public String getUserId() { return userId; }

    public boolean isExpired() { return false; }

    String getEmail() { return email; }

    @Override public String toString() { return "AccessToken{userId=" + userId + "}"; }
}
