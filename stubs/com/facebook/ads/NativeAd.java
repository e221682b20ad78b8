// Stand-in for Audience Network's NativeAd: a plain ad (see NativeAdBase) shown with a media view and an icon view.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView iconView, List<View> clickableViews) {
        registerClicks(clickableViews);
    }
}
