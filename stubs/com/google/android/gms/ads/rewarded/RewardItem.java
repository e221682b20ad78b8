// Stand-in for Google Mobile Ads' RewardItem: the type and amount of an earned reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();
    int getAmount();
}
