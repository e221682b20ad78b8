// Stand-in for Google Mobile Ads' AdListener: no-op callbacks that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {}

    /** Old form, still called alongside the LoadAdError form. */
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClicked() {}
}
