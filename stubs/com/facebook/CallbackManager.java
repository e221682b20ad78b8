// Stand-in for the Facebook SDK's CallbackManager: routes activity results to handlers registered by request code.
// The login result intent (request code LoginManager.REQUEST_CODE) carries extras "token", "user_id", optional "email".
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    /** Handles the activity result for one request code. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    private CallbackManager() {}

    public void registerCallback(int requestCode, Callback callback) { callbacks.put(requestCode, callback); }

    /** Returns true when a registered handler took the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }
}
