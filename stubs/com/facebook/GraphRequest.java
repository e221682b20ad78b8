// Stand-in for the Facebook SDK's GraphRequest: only the "me" request, answered locally on the main looper.
// Answer: {"id": token's user id, "email": email carried by the login result (extra "email"), left out when the
// user gave none}, or an error response when the token is null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {}

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = respond();
            if (callback != null) callback.onCompleted(response.getJSONObject(), response);
        });
    }

    private GraphResponse respond() {
        if (accessToken == null) return new GraphResponse(null, new FacebookRequestError("no access token"));
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            String email = accessToken.getEmail();
            if (email != null && !email.isEmpty()) me.put("email", email);
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
