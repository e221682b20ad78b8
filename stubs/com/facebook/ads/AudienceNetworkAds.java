// Stand-in for Audience Network's AudienceNetworkAds: initialize succeeds and does nothing (the app passes no callback).
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {}
}
