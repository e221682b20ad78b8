/*
 * Shows a notice-style native ad over the Cordova web view, from either a Google unified native ad
 * or a Facebook native ad. For Facebook, fb_loadNativeAd creates and loads fb_NativeAd and reports
 * the outcome to the JavaScript callback. _fb_view_main_native then inflates the layout, fills it
 * through inflateAdWithMsg and places it on screen. The Google path, _view_main_native, fills the
 * inherited adMainView from the inherited nativeAd. Both view methods share the inherited
 * main_ad_layout: the first call builds it and adds it to the web view's parent, and later calls
 * only make it visible again. remove_fb_ad releases the Facebook objects.
 */
package com.evsatix.adsystem;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * Extends TMNativeAd and relies on its inherited state, such as layout, nat_left, nat_top,
 * base_width, main_ad_layout, resources and package_name, and on its LOG method.
 */
public class TMNoticeNativeAd extends TMNativeAd
{
    /**
     * Facebook layout inflated by _fb_view_main_native; remove_fb_ad only drops this reference.
     */
    private NativeAdLayout fb_nativeAdLayout;
    /**
     * A new Facebook ad is created on every fb_loadNativeAd call. _fb_view_main_native needs it
     * non-null, because inflateAdWithMsg calls unregisterView on it. remove_fb_ad destroys it and
     * then clears it.
     */
    private NativeAd fb_NativeAd;

    /**
     * Runs the base setup first; isInner is assigned after super.init, so the value false holds
     * whatever the base class set.
     */
    @Override
    public void init(Boolean Debug, String tag, Activity my_activity, Resources res, int index, CordovaWebView webView, CordovaInterface cordova, AdSystem parent)
    {
        super.init(Debug,tag, my_activity, res, index, webView, cordova, parent);

        isInner = false;

        LOG("TMNoticeNativeAd::init() admob_native_text_id=" + admob_native_text_id);
    }

    /**
     * Places the Google native ad on screen. msg is used only while main_ad_layout does not exist
     * yet. Once it exists, this call only turns a GONE layout visible again and leaves its content
     * and position alone.
     */
    public void _view_main_native(String msg)
    {
        LOG("TMNoticeNativeAd::_view_main_native() start");

        // Metrics from the window's default display; their width (dpWidth2) sizes the banner,
        // while the resource metrics below supply widthPixels for the margins and for dpWidth.
        Display display = my_cordova.getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float heightPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        float widthPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        // density converts dp to px as px = dp * scale; for example, 348 dp at 2.625 gives 913.5.
        float scale = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;

        float dpHeight2 = outMetrics.heightPixels / scale;
        float dpWidth2 = outMetrics.widthPixels / scale;

        float dpHeight = heightPixels / scale;
        float dpWidth = widthPixels / scale;

        RelativeLayout.LayoutParams rlp = null;

        int _left=0;
        int _top=0;

        if (main_ad_layout != null) {
            LOG("TMNoticeNativeAd::_view_main_native() step 6");
            // An INVISIBLE layout is left as it is; only GONE is turned back to VISIBLE.
            if (main_ad_layout.getVisibility() == View.GONE)
            {
                main_ad_layout.setVisibility(View.VISIBLE);
            }
        } else {
            LOG("TMNoticeNativeAd::load_main_native_ad() step msg=" + msg);
            // Inflated with no parent; it is attached to main_ad_layout below with the computed
            // params.
            adMainView = (UnifiedNativeAdView) my_cordova.getActivity().getLayoutInflater().inflate(layout, null);

            // The literal text "null" counts as no message, the same as a null reference.
            if(msg != null && !msg.equals("null")) {
                populateUnifiedNativeAdViewWithMsg(nativeAd, adMainView,msg);
            }else{
                populateUnifiedNativeAdView(nativeAd, adMainView);
            }

            LOG("TMNoticeNativeAd::_view_main_native() create");
            LOG("TMNoticeNativeAd::_view_main_native() nat_top=" + nat_top);

            LOG("TMNoticeNativeAd::_view_main_native() dpWidth2=" + dpWidth2);
            // The banner width in dp is 84% of the display width, capped at 348. Example: 411 dp
            // wide gives 345.24, cast to 345; 480 dp gives 403.2, so the cap of 348 is used.
            int benner_width = 0;
            if((dpWidth2*0.84) > 348){
                benner_width = 348;
            }else{
                benner_width = (int) (dpWidth2*0.84);
            }
            LOG("TMNoticeNativeAd::_view_main_native() benner_width=" + benner_width);

            // A nat_left of -1 means centre horizontally; any other value is a left offset in
            // base_width units.
            if (nat_left == -1) {
                int _adw=(int)((float) benner_width);
                int _d_left=(int) (dpWidth-(float)_adw);

                _left=(int)(((float) _d_left) * scale + 0.5f);

                // The px width rounds dp*scale to the nearest pixel: 345 dp at scale 2.625 is
                // 905.6, plus 0.5, cast to 906. The height follows the content.
                rlp = new RelativeLayout.LayoutParams((int) (((float) _adw) * scale + 0.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else {
                // Scales the design-unit offset to pixels by widthPixels/base_width; for example,
                // widthPixels 1080, base_width 720 and nat_left 60 give 90 px.
                _left = (int) ((widthPixels/base_width) * nat_left);
                int _adw=(int)((float) benner_width);
                rlp = new RelativeLayout.LayoutParams((int) (((float) _adw) * scale + 0.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.leftMargin=_left;
            }

            // A nat_top of -1 centres vertically; any other value becomes a top margin.
            if (nat_top == -1) {
                rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            } else {
                // The top offset is also scaled by the width ratio, not the height, so both
                // offsets share one scale. For example, 1080 px, base_width 720 and nat_top 100
                // give 150 px.
                float _f_top=(nat_top * widthPixels / base_width);
                LOG("TMNoticeNativeAd::_view_main_native() _top=" + _f_top);
                _top=(int)_f_top;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rlp.topMargin = _top;
            }

            LOG("TMNoticeNativeAd::_view_main_native() widthPixels=" + widthPixels + ",heightPixels=" + heightPixels  + ",dpWidth=" + dpWidth+ ",dpWidth2=" + dpWidth2 + ",dpHeight=" + dpHeight+ ",dpHeight2=" + dpHeight2+ ",new nat_top=" + nat_top + ",nat_left=" + nat_left + ",scale=" + scale + ",rlp.topMargin=" + rlp.topMargin+",leftMargin="+_left);

            // A new RelativeLayout wraps the ad so the centring and alignment rules apply inside
            // it; added to a FrameLayout without params, it fills that parent.
            main_ad_layout = new RelativeLayout(my_cordova.getActivity());
            // The web view's parent must be a FrameLayout, or the cast on the next line throws
            // ClassCastException.
            main_ad_layout.addView(adMainView, rlp);
            ((FrameLayout) my_webView.getView().getParent()).addView(main_ad_layout);
            LOG("TMNoticeNativeAd::_view_main_native() step 5");
        }

        LOG("TMNoticeNativeAd::_view_main_native() end");
    }

    /**
     * Fills a Google unified native ad view. View ids are looked up by name in package_name at run
     * time, so the inflated layout has to contain ad_media_view, ad_primary, ad_icon, ad_secondary
     * and ad_notification_view. getIdentifier returns 0 for an absent name. With nativeAd null,
     * the views are only bound to adView and left unfilled.
     */
    public void _populateUnifiedNativeAdView(UnifiedNativeAd nativeAd,UnifiedNativeAdView adView,int mail_flag,String msg) {

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() start");

        // Look up the view ids of the ad layout.
        final int mediaViewId = resources.getIdentifier("ad_media_view", "id", package_name);
        final int headlineId = resources.getIdentifier("ad_primary", "id", package_name);
        final int iconId = resources.getIdentifier("ad_icon", "id", package_name);
        final int storeId = resources.getIdentifier("ad_secondary", "id", package_name);
        final int advertiserId = resources.getIdentifier("ad_notification_view", "id", package_name);

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 1");

        // ad_msg is set only when mail_flag is 1 and msg is non-null.
        if(mail_flag==1 && msg!=null) {
            LOG("TMNoticeNativeAd::populateUnifiedNativeAdView_main() msg=" + msg);
            TextView t = (TextView) adView.findViewById(resources.getIdentifier("ad_msg", "id", package_name));
            t.setText(msg);
        }

        // The MediaView will display a video asset if one is present in the ad, and the first image
        // asset otherwise.
        adView.setMediaView((MediaView) adView.findViewById(mediaViewId));
        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(headlineId));
        adView.setIconView(adView.findViewById(iconId));
        adView.setStoreView(adView.findViewById(storeId));
        adView.setAdvertiserView(adView.findViewById(advertiserId));

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 2");
        if(nativeAd != null) {
            // A missing headline hides its view but keeps its space (INVISIBLE); a missing icon
            // below uses GONE, which also removes its space from the layout.
            if(nativeAd.getHeadline()==null)
                adView.getHeadlineView().setVisibility(View.INVISIBLE);
            else {
                adView.getHeadlineView().setVisibility(View.VISIBLE);
                ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            }

            // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
            // check before trying to display them.
            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(
                        nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getStore() == null) {
                adView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                adView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
            }


            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 3");

            // This method tells the Google Mobile Ads SDK that you have finished populating your
            // native ad view with this native ad.
            adView.setNativeAd(nativeAd);

            LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 4");

            // The video callbacks below only write log lines; playback itself is not changed.
            VideoController vc = nativeAd.getVideoController();

            // Logs whether or not this ad has a video asset.
            if (vc.hasVideoContent()) {
                // Pass a VideoLifecycleCallbacks object to the VideoController to log the end of playback.
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        LOG("Video status: Video playback has ended.");
                        super.onVideoEnd();
                    }
                });
            } else {
                LOG("Video status: Ad does not contain a video asset.");
            }
        }

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView() end");
    }

    /*********************    Facebook_Native Ad ***************************************************************************************/
    public void fb_loadNativeAd(final CallbackContext callbackContext) {
        // The callback is kept in the inherited m_callbackContext, so the listener answers the
        // most recent caller: ERROR from onError and OK from onAdLoaded. The placement comes from
        // getFacebookID().
        m_callbackContext = callbackContext;

        String ids=getFacebookID();

        fb_NativeAd = new NativeAd(context, ids);

        LOG("TMNoticeNativeAd::fb_loadNativeAd() ids="+ids);

        NativeAdListener nativeAdListener = new NativeAdListener(){
            // onMediaDownloaded and onLoggingImpression only log; onError, onAdLoaded and
            // onAdClicked reach the JavaScript side.
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                LOG("TMNoticeNativeAd::Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                LOG("TMNoticeNativeAd::Native ad failed to load: " + adError.getErrorMessage());

                m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                LOG("TMNoticeNativeAd::Native ad is loaded and ready to be displayed!");

                m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                LOG("TMNoticeNativeAd::Native ad clicked!");

                // Calls a JavaScript function through the inherited parent, passing a_id quoted as
                // a string literal.
                parent.sendJavascript("nativeAdDidRecordClick('"+a_id+"');");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                LOG("TMNoticeNativeAd::Native ad impression logged!");
            }
        };

        // Request an ad
        fb_NativeAd.loadAd(fb_NativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
    }

    /**
     * Facebook counterpart of _view_main_native, with the same sizing and placement rules. On
     * first use it inflates layout as a NativeAdLayout, so the layout needs that root, and fills
     * it from fb_NativeAd, which must already have been created by fb_loadNativeAd. Later calls
     * only re-show main_ad_layout, and msg is then ignored.
     */
    public void _fb_view_main_native(String msg)
    {
        LOG("TMNoticeNativeAd::_fb_view_main_native() start");

        Display display = my_cordova.getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int heightPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        float widthPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        float scale = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;

        float dpHeight2 = outMetrics.heightPixels / scale;
        float dpWidth2 = outMetrics.widthPixels / scale;

        float dpWidth = widthPixels / scale;

        RelativeLayout.LayoutParams rlp = null;

        int _left=0;
        int _top=0;

        if (main_ad_layout != null) {
            LOG("TMNoticeNativeAd::_fb_view_main_native() step 6");
            if (main_ad_layout.getVisibility() == View.GONE)
            {
                main_ad_layout.setVisibility(View.VISIBLE);
            }
        } else {
            LOG("TMNoticeNativeAd::_fb_view_main_native() step msg=" + msg);
            fb_nativeAdLayout =  (NativeAdLayout) my_cordova.getActivity().getLayoutInflater().inflate(layout, null);

            // msg is passed as given; inflateAdWithMsg skips both null and the text "null".
            inflateAdWithMsg(fb_NativeAd, fb_nativeAdLayout,msg);

            LOG("TMNoticeNativeAd::_fb_view_main_native() create");

            int benner_width = 0;
            if((dpWidth2*0.84) > 348){
                benner_width = 348;
            }else{
                benner_width = (int) (dpWidth2*0.84);
            }

            LOG("TMNoticeNativeAd::_fb_view_main_native() nat_top=" + nat_top);

            if (nat_left == -1) {
                int _adw=(int)((float) benner_width);
                int _d_left=(int) (dpWidth-(float)_adw);

                _left=(int)(((float) _d_left) * scale + 0.5f);

                rlp = new RelativeLayout.LayoutParams((int) (((float) _adw) * scale + 0.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else {
                _left = (int) ((widthPixels/base_width) * nat_left);
                int _adw=(int)((float) benner_width);
                rlp = new RelativeLayout.LayoutParams((int) (((float) _adw) * scale + 0.5f),RelativeLayout.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.leftMargin=_left;
            }

            if (nat_top == -1) {
                rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            } else {
                // Same width-ratio scaling as the Google path, written in a different order:
                // widthPixels * nat_top / base_width.
                float _f_top=(widthPixels * nat_top / base_width);
                LOG("TMNoticeNativeAd::_view_main_native() _top=" + _f_top);
                _top=(int)_f_top;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                rlp.topMargin = _top;
            }

            LOG("TMNoticeNativeAd::_fb_view_main_native() dpWidth=" + dpWidth+ ",dpWidth2=" + dpWidth2 + ",dpWidth=" + dpWidth+ ",dpHeight2=" + dpHeight2+ ",new nat_top=" + nat_top + ",nat_left=" + nat_left + ",scale=" + scale + ",rlp.topMargin=" + rlp.topMargin+",leftMargin="+_left);

            // Wraps and attaches the layout exactly as the Google path does, so the same
            // FrameLayout parent is required.
            main_ad_layout = new RelativeLayout(my_cordova.getActivity());
            main_ad_layout.addView(fb_nativeAdLayout, rlp);
            ((FrameLayout) my_webView.getView().getParent()).addView(main_ad_layout);
            LOG("TMNoticeNativeAd::_fb_view_main_native() step 5");
        }

        LOG("TMNoticeNativeAd::_fb_view_main_native() end");
    }

    /**
     * Binds a Facebook NativeAd to nativeAdLayout. unregisterView runs first so the ad can be
     * registered again on this layout. The final registerViewForInteraction call makes the title,
     * and the call-to-action button when present, clickable, with fbMediaView as the media view
     * and nativeAdIcon as the icon.
     */
    public void inflateAdWithMsg(NativeAd ad,NativeAdLayout nativeAdLayout,String msg) {
        ad.unregisterView();

        // Add the AdOptionsView
        ConstraintLayout adChoicesContainer = nativeAdLayout.findViewById(resources.getIdentifier("ad_choices_container", "id", package_name));

        // ad_choices_container is optional. When present, it is emptied before the AdOptionsView
        // goes in at index 0, so repeated calls leave a single options view.
        if(adChoicesContainer!=null) {
            AdOptionsView adOptionsView = new AdOptionsView(my_activity, ad, nativeAdLayout);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }

        if(msg != null && !msg.equals("null")){
            LOG("TMNoticeNativeAd::inflateAdWithMsg() msg=" + msg);
            TextView t = ( TextView) nativeAdLayout.findViewById(resources.getIdentifier("ad_msg", "id", package_name));
            t.setText(msg);
        }

        // Create native UI using the ad metadata.
        final int TITLE = resources.getIdentifier("ad_primary", "id", package_name);
        final int ICON = resources.getIdentifier("ad_icon", "id", package_name);
        final int BODY  = resources.getIdentifier("ad_secondary", "id", package_name);
        final int CALL_TO_ACTION = resources.getIdentifier("fb_cta", "id", package_name);
        final int FB_MEDIA_ID = resources.getIdentifier("ad_media_view", "id", package_name);

        com.facebook.ads.MediaView nativeAdIcon = nativeAdLayout.findViewById(ICON);
        com.facebook.ads.MediaView fbMediaView = nativeAdLayout.findViewById(FB_MEDIA_ID);
        TextView nativeAdTitle = nativeAdLayout.findViewById(TITLE);
        TextView nativeAdBody = nativeAdLayout.findViewById(BODY);
        Button nativeAdCallToAction = null;


        LOG("TMNoticeNativeAd::inflateAdWithMsg() ad_call_to_action="+CALL_TO_ACTION);
        // fb_cta is optional: an id of 0 means the layout lacks it, and the button is then neither
        // filled nor made clickable. A button on an ad without a call to action stays INVISIBLE,
        // keeping its space.
        if(CALL_TO_ACTION>0) {
            nativeAdCallToAction = nativeAdLayout.findViewById(CALL_TO_ACTION);
            nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(ad.getAdCallToAction());
        }

        // The title view shows the advertiser name and the body view shows the social context.
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdSocialContext());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        if(CALL_TO_ACTION>0)clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        ad.registerViewForInteraction(
                nativeAdLayout, fbMediaView, nativeAdIcon, clickableViews);
    }

    /**
     * Releases the Facebook objects. Only the layout reference is cleared, and the view stays
     * where it was added. The ad is destroyed before its reference is cleared, and the null checks
     * make a repeat call do nothing.
     */
    void remove_fb_ad(){
        if(fb_nativeAdLayout !=null)
        {
            LOG("TMNoticeNativeAd::remove_fb_ad() fb_nativeAdLayout");
            fb_nativeAdLayout =null;
        }

        if(fb_NativeAd !=null)
        {
            LOG("TMNoticeNativeAd::remove_fb_ad() NativeAd");
            fb_NativeAd.destroy();
            fb_NativeAd =null;
        }

    }
}
