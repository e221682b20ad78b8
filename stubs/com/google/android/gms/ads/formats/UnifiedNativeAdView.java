// Stand-in for Google Mobile Ads' UnifiedNativeAdView: a FrameLayout holding the asset views; a click on any of them reports AdListener.onAdClicked of the ad set with setNativeAd.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View headlineView, callToActionView, iconView, storeView, advertiserView;
    private MediaView mediaView;
    private UnifiedNativeAd nativeAd;
    private final View.OnClickListener clickReporter = v -> {
        if (nativeAd != null) nativeAd.recordClick();
    };

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private <T extends View> T register(T v) {
        if (v != null) v.setOnClickListener(clickReporter);
        return v;
    }

    public void setHeadlineView(View v) { headlineView = register(v); }
    public void setCallToActionView(View v) { callToActionView = register(v); }
    public void setIconView(View v) { iconView = register(v); }
    public void setStoreView(View v) { storeView = register(v); }
    public void setAdvertiserView(View v) { advertiserView = register(v); }
    public void setMediaView(MediaView v) { mediaView = register(v); }

    public View getHeadlineView() { return headlineView; }
    public View getCallToActionView() { return callToActionView; }
    public View getIconView() { return iconView; }
    public View getStoreView() { return storeView; }
    public View getAdvertiserView() { return advertiserView; }

    /** Clicks on the registered asset views are reported to this ad's listener. */
    public void setNativeAd(UnifiedNativeAd ad) { nativeAd = ad; }

    /** Stops reporting clicks. */
    public void destroy() { nativeAd = null; }
}
