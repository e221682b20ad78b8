// Stand-in for Vungle's SDK entry point: no network; init succeeds for a non-empty app id, a non-empty placement loads, a play reports start, viewed, click, reward, end.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public class Vungle {
    /**
     * Only OPTED_IN exists here. The real SDK's Consent enum also has OPTED_OUT.
     */
    public enum Consent { OPTED_IN }

    private static boolean initialized;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void init(String appId, Context context, InitCallback callback) {
        post(() -> {
            if (isEmpty(appId)) {
                callback.onError(new VungleException("Empty app id"));
            } else {
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        post(() -> {
            if (!initialized) {
                callback.onError(placementId, new VungleException("SDK not initialized"));
            } else if (isEmpty(placementId)) {
                callback.onError(placementId, new VungleException("Empty placement id"));
            } else {
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return loadedPlacements.contains(placementId);
    }

    /** A loaded placement plays once: onAdStart, onAdViewed, onAdClick, onAdRewarded, then both onAdEnd forms. */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        final boolean canPlay = loadedPlacements.remove(placementId);
        post(() -> {
            if (!canPlay) {
                callback.onError(placementId, new VungleException("Ad not loaded: " + placementId));
                return;
            }
            callback.onAdStart(placementId);
            callback.onAdViewed(placementId);
            // Click and reward are always reported here. The real SDK reports them only after a
            // user click and an earned reward.
            callback.onAdClick(placementId);
            callback.onAdRewarded(placementId);
            callback.onAdEnd(placementId, true, true);
            callback.onAdEnd(placementId);
        });
    }
}
