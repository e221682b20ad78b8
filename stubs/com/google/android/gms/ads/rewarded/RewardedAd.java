// Stand-in for Google Mobile Ads' RewardedAd: no network; an empty ad unit id fails to load, any other loads; a show reports opened, earned reward, closed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public static final int ERROR_CODE_INVALID_REQUEST = 1; // load: empty ad unit id
    public static final int ERROR_CODE_AD_REUSED = 1;       // show: already shown
    public static final int ERROR_CODE_NOT_READY = 2;       // show: not loaded

    private final String adUnitId;
    private boolean loaded;
    private boolean shown;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onRewardedAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            } else {
                loaded = true;
                callback.onRewardedAdLoaded();
            }
        });
    }

    /** Loaded and not yet shown. */
    public boolean isLoaded() {
        return loaded && !shown;
    }

    /** An ad shows once; callbacks come on the main looper. */
    public void show(Activity activity, RewardedAdCallback callback) {
        final boolean canShow = isLoaded();
        final int error = shown ? ERROR_CODE_AD_REUSED : ERROR_CODE_NOT_READY;
        if (canShow) shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!canShow) {
                callback.onRewardedAdFailedToShow(error);
                return;
            }
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem() {
                public String getType() { return "reward " + adUnitId; }
                public int getAmount() { return 1; }
            });
            callback.onRewardedAdClosed();
        });
    }
}
