// Stand-in for Audience Network's NativeAdBase: no network; an empty placement id fails (onError), any other loads a plain ad whose texts name it (onAdLoaded); registered views report clicks (onAdClicked).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private final List<View> registeredViews = new ArrayList<>();

    protected NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    /**
     * No network request: an empty placement id fails with no fill, any other loads at once, and
     * onMediaDownloaded and onLoggingImpression are never called, unlike the SDK.
     */
    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, new AdError(NO_FILL_ERROR_CODE, "No fill: empty placement id"));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    /**
     * Fixed texts built from the placement id take the place of a served ad's content.
     */
    public String getAdvertiserName() { return loaded ? "Advertiser " + placementId : null; }
    public String getAdSocialContext() { return loaded ? "Social context " + placementId : null; }
    public String getAdCallToAction() { return loaded ? "Install " + placementId : null; }
    public boolean hasCallToAction() { return loaded; }

    /** Each non-null clickable view reports a click to the listener. */
    void registerClicks(List<View> clickableViews) {
        unregisterView();
        if (clickableViews == null) return;
        for (View v : clickableViews) {
            if (v == null) continue;
            v.setOnClickListener(x -> {
                if (listener != null) listener.onAdClicked(this);
            });
            registeredViews.add(v);
        }
    }

    public void unregisterView() {
        for (View v : registeredViews) v.setOnClickListener(null);
        registeredViews.clear();
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    public class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
