// Stand-in for the Facebook SDK's FacebookSdk (init and debug flag calls only, no real service).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {}

    public static void setIsDebugEnabled(boolean enabled) {}
}
