// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: no-op callbacks that the app overrides.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {}
    public void onRewardedAdFailedToLoad(int errorCode) {}
}
