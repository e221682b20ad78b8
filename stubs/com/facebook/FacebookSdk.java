// Stand-in for the Facebook SDK's FacebookSdk (init and debug flag only, no real service).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;
    private static volatile boolean debugEnabled;

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) { applicationContext = context.getApplicationContext(); }

    public static boolean isInitialized() { return applicationContext != null; }

    public static void setIsDebugEnabled(boolean enabled) { debugEnabled = enabled; }

    public static boolean isDebugEnabled() { return debugEnabled; }
}
