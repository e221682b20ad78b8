// Stand-in for InMobi's InMobiSdk: init succeeds (null error) for a non-empty account id, fails otherwise; the listener is called on the main looper.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(
                accountId == null || accountId.isEmpty() ? new Error("Empty account id") : null));
    }
}
