// Stand-in for Chartboost's SDK entry point: start succeeds and does nothing (the app passes no callback).
package com.chartboost.sdk;

import android.content.Context;

public class Chartboost {
    public static void startWithAppId(Context context, String appId, String appSignature) {}
}
