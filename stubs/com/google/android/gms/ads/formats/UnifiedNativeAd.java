// Stand-in for Google Mobile Ads' UnifiedNativeAd: a plain text ad whose texts name its ad unit id; no icon, no video.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

public class UnifiedNativeAd {
    private final String adUnitId;
    private AdListener listener;
    private final VideoController videoController = new VideoController();

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public String getHeadline() { return "Headline " + adUnitId; }
    public String getAdvertiser() { return "Advertiser " + adUnitId; }
    public String getCallToAction() { return "Install " + adUnitId; }
    public String getStore() { return "Store " + adUnitId; }

    /** The plain ad has no icon. */
    public NativeAd.Image getIcon() { return null; }

    public VideoController getVideoController() { return videoController; }

    /** After destroy, clicks are no longer reported. */
    public void destroy() { listener = null; }

    /** Called by UnifiedNativeAdView when a registered asset view is clicked. */
    void recordClick() {
        if (listener != null) listener.onAdClicked();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
