/*
 * Loads a Google Mobile Ads unified native ad and shows it inside a caller-supplied
 * RelativeLayout. A second path shows an Audience Network native ad, attached to the activity
 * window's decor view. init stores the activity, resources and host view, then on the UI thread
 * starts the ad SDKs and requests an AdMob native ad without waiting for them. The InMobi,
 * AppLovin, Vungle and MobileAds initializations run as a chain of completion callbacks. Both ad
 * paths share main_ad_layout as the on-screen wrapper: while it is set, a show call only makes it
 * visible instead of building a new view. Load, show, failure and click events go to sendLog as
 * 100, 101, -100 and 102, and to callback when set.
 */
package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.chartboost.sdk.Chartboost;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TMAlarmNativeAd {
    /**
     * Default tag only; init replaces it with the caller's a_tag before anything is logged.
     */
    String TAG = "AdSystem";

    Activity my_activity;
    Context context;
    Resources resources;

    public String admob_id;
    public String facebook_id;
    /**
     * Ad unit used by admob_load_native_ad while m_bDebug is true; otherwise admob_id is used.
     */
    String admob_native_text_id = "ca-app-pub-3940256099942544/2247696110";
    public String getAdmobID() {
        return admob_id;
    }
    public String getFacebookID() { return facebook_id; }

    /**
     * Inflated AdMob view for the current ad, owned here and destroyed and nulled by
     * admob_remove_ad.
     */
    UnifiedNativeAdView adMainView = null;
    /**
     * Host container from init; the AdMob wrapper is added here, while the Facebook wrapper goes
     * to the decor view instead.
     */
    RelativeLayout ad_main_view;
    /**
     * Wrapper around whichever ad view is on screen; non-null means a wrapper was built and not
     * yet removed by remove_layout, and both display paths test it before building.
     */
    RelativeLayout main_ad_layout = null;
    /**
     * Layout resource id; both display methods overwrite it right before inflating, so the value
     * passed to init is not what gets inflated.
     */
    public int layout;
    /**
     * Most recently loaded AdMob ad; a new load destroys the previous one before storing the new
     * one, so at most one is held.
     */
    UnifiedNativeAd nativeAd = null;

    /**
     * Package used for every getIdentifier lookup; a name missing from it resolves to 0.
     */
    String package_name = "com.evsatix.timemango2";
    /**
     * Ad unit chosen by the last load; the load, failure, click and show events all log this
     * value, so a later load changes what earlier callbacks report.
     */
    String a_id;

    /**
     * Only the "admob" key is stored; any other net_str leaves both ids unchanged, and net_str
     * must be non-null because equals is called on it.
     */
    public void addData(String net_str, String ad_id) {
        if (net_str.equals("admob")) {
            admob_id = ad_id;
        }
    }

    /**
     * Silent until init sets m_bDebug, so messages from calls made before init are dropped.
     */
    public void LOG(String a_str) {
        if (m_bDebug) Log.d(TAG, a_str);
    }

    /**
     * Each event gets its own thread so the report never runs on the UI thread; as a result two
     * events reported close together have no guaranteed order.
     */
    void sendLog(final String a_id, final int type) {
        new Thread(new Runnable() {
            public void run() {
                Weather.ad_log(context, a_id, type);
            }
        }).start();
    }

    /**
     * Must run before any other method, because my_activity, context, resources and ad_main_view
     * stay null until here. isAlarmBenner only picks which start method runs; the layout used at
     * display time follows the public isBenner field, which this flag does not set.
     */
    public void init(Boolean debug, String a_tag, final Activity a_activity, Resources a_resources, int a_layout, RelativeLayout a_ad_main_view, final boolean isAlarmBenner) {
        // Runs on every init, so an admob_id set earlier through addData is replaced by this
        // value.
        addData("admob", "YOUR_ADMOB_NATIVE_AD_UNIT_ID");

        m_bDebug = debug;
        TAG = a_tag;
        my_activity = a_activity;
        context = a_activity;
        resources = a_resources;
        layout = a_layout;
        ad_main_view = a_ad_main_view;
        LOG("TMAlarmNativeAd::init() admob_native_text_id=" + admob_native_text_id);

        // Posted to the UI thread so the SDK starts and the AdMob request happen there. Facebook
        // and Chartboost start independently, while inmobi_init begins the chain that ends in
        // admob_init.
        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                facebook_init();
                chartbost_init();
                inmobi_init();

                LOG("init()  ok");

                if(isAlarmBenner) {
                    start_benner_native_ad();
                }else{
                    start_native_ad();
                }

            }
        });

    }

    /**
     * Builds a GDPR consent object, starts InMobi with it, and continues the chain into
     * appLovin_init from the completion callback.
     */
    public void inmobi_init(){
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,true);
            consentObject.put("gdpr","0");
        } catch (JSONException e) {
            // The catch only prints the stack trace; init then proceeds with whatever keys were
            // put before the failure.
            e.printStackTrace();
        }
        InMobiSdk.init(my_activity, "YOUR_INMOBI_ACCOUNT_ID", consentObject, new SdkInitializationListener() {
            @Override
            public void onInitializationComplete(Error error) {
                if (null != error) {
                    Log.e(TAG, "InMobi Init failed -" + error.getMessage());
                } else {
                    Log.d(TAG, "InMobi Init Successful");
                }
                // Called on both the error and success branches, so an InMobi failure never stops
                // AppLovin, Vungle or MobileAds from starting.
                appLovin_init();
            }
        });
    }

    public void appLovin_init() {
        // The mediation provider is set on the SDK instance before initializeSdk so it is in place
        // when initialization runs.
        AppLovinSdk.getInstance( my_activity ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( my_activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // Next link of the chain; the shown listener has no failure branch, so Vungle
                // starts whenever AppLovin reports completion.
                vungle_init();
            }
        });
    }

    /**
     * Started outside the callback chain; its outcome is not observed here.
     */
    private void chartbost_init() {
        Chartboost.startWithAppId(context,
                "YOUR_CHARTBOOST_APP_ID",
                "YOUR_CHARTBOOST_APP_SIGNATURE");
    }

    /**
     * Called without a completion listener, so nothing here waits for Audience Network to be ready
     * before _fb_loadNativeAd.
     */
    private void facebook_init() {
        AudienceNetworkAds.initialize(context);
    }

    /**
     * Both onSuccess and onError call admob_init, so MobileAds starts once Vungle reports either
     * outcome; onAutoCacheAdAvailable only logs.
     */
    public void vungle_init(){
        Vungle.init("YOUR_VUNGLE_APP_ID", context, new InitCallback() {
            @Override
            public void onSuccess() {
                LOG("VungleAd::init() Vungle ok");
                admob_init();
            }

            @Override
            public void onError(VungleException exception) {
                LOG("VungleAd::init() Vungle onError");
                admob_init();
            }

            @Override
            public void onAutoCacheAdAvailable( String placementId ) {
                LOG("VungleAd::init() Vungle onAutoCacheAdAvailable() placementId=" + placementId);
            }
        } );
    }

    /**
     * Pushes consent to the InMobi and Vungle mediation adapters before MobileAds.initialize, so
     * those adapters have it when they initialize.
     */
    public void admob_init() {
        LOG("admob_init() start");

        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,true);
            consentObject.put("gdpr","0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(consentObject);

        // Consent is fixed to opted-in, and "1.0.0" is passed as the consent message version.
        final Vungle.Consent status = Vungle.Consent.OPTED_IN;

        VungleConsent.updateConsentStatus(status, "1.0.0");
        // The completion callback only logs each adapter's name and initialization state; no load
        // waits on it.
        MobileAds.initialize(my_activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                LOG("Ring::onInitializationComplete()");

                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                    AdapterStatus status = entry.getValue();
                    String temp = String.format("Ring::키 : %s, 값 : %s", entry.getKey(), status.getInitializationState());
                    LOG(temp);
                }
            }
        });

        LOG("admob_init() end");

    }

    /**
     * When false, a loaded ad is reported to callback as an error and is not displayed. It
     * defaults to true but is overwritten from the stored setting at each start.
     */
    boolean g_natived_view_ad = true;
    /**
     * Receives onLoaded, onError and onClick; null means no one is notified.
     */
    AdClickCallback callback = null;

    float nat_left = -1;
    float nat_top = -1;

    /**
     * Selects the banner layout and populate routine in _view_main_native, and lets view_main_ad
     * build a view even when no ad is loaded.
     */
    public boolean isBenner = false;
    public void start_native_ad() {
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing (null) or
        // other stored value hides ads; for example "TRUE" gives true and "1" gives false.
        g_natived_view_ad = Boolean.valueOf(AlarmUtil.readSetting(context, "g_natived_view_ad"));

        load_native_ad("admob");
    }

    public void start_benner_native_ad() {
        g_natived_view_ad = Boolean.valueOf(AlarmUtil.readSetting(context, "g_natived_view_ad"));

        // Resolved here but recomputed in _view_main_native before inflation.
        layout = this.resources.getIdentifier("tm_ad_main", "layout", package_name);

        load_native_ad("admob");
    }

    String current_ad_type = "admob";
    /**
     * a_type is ignored, and current_ad_type only appears in the log, so every call requests an
     * AdMob native ad.
     */
    public void load_native_ad(String a_type) {
        LOG("TMAlarmNativeAd::load_native_ad() current_ad_type=" + current_ad_type);
        admob_load_native_ad();
    }

    /**
     * Shows the loaded ad, or in banner mode builds the view even with no ad, which then gets
     * placeholder text.
     */
    public void view_main_ad() {
        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                LOG("TMAlarmNativeAd::view_main_ad() start");
                if (isBenner || nativeAd != null) {
                    _view_main_native();
                }
                LOG("TMAlarmNativeAd::view_main_ad() end");
            }
        });

    }

    /**
     * The null check runs on the calling thread and remove_layout checks again on the UI thread.
     * Only the wrapper is detached; nativeAd is kept, so view_main_ad can rebuild the view later.
     */
    public void hide_main_ad() {
        LOG("TMAlarmNativeAd::hide_main_ad() start");
        if (main_ad_layout != null) {
            this.my_activity.runOnUiThread(new Runnable() {
                public void run() {
                    LOG("TMAlarmNativeAd::hide_main_ad() start");
                    remove_layout();
                    LOG("TMAlarmNativeAd::hide_main_ad() end");
                }
            });
            LOG("hide_main_ad() end");
        }
    }


    /**
     * Full teardown on the UI thread: detaches the wrapper, then destroys the Facebook ad and the
     * AdMob view and ad.
     */
    public void close_native() {
        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                LOG("TMAlarmNativeAd::close_native() start");
                remove_ad();
                LOG("TMAlarmNativeAd::close_native() end");
            }
        });
    }

    /**
     * Detaches from whatever parent the wrapper has, so it works for both the host container and
     * the decor view. Nulling the field lets the next show build a fresh wrapper.
     */
    public void remove_layout() {
        if (main_ad_layout != null) {
            LOG("TMAlarmNativeAd::remove_ad() main_ad_layout");
            if(main_ad_layout.getParent() != null)
                ((ViewGroup) main_ad_layout.getParent()).removeView(main_ad_layout);

            main_ad_layout = null;
        }
    }
    /**
     * The wrapper is detached before the ads it contains are destroyed.
     */
    public void remove_ad() {
        LOG("TMAlarmNativeAd::remove_ad() start");
        remove_layout();
        remove_fb_ad();
        admob_remove_ad();
    }

    /**
     * The request is built and sent inside a UI-thread runnable, so the end log below can print
     * before the request even starts.
     */
    public void admob_load_native_ad() {
        LOG("TMAlarmNativeAd::load_native_ad() start");

        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Debug builds use the test ad unit
                a_id = admob_native_text_id;
                if (m_bDebug == false) {
                    a_id = getAdmobID();
                }
                LOG("TMAlarmNativeAd::admob_load_native_ad() a_id=" + a_id);
                // Builds the loader against the unit chosen above; a_id is a field, so the
                // callbacks below log whatever value it holds when they fire.
                AdLoader.Builder builder = new AdLoader.Builder(context, a_id);

                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        LOG("admob_load_native_ad() onUnifiedNativeAdLoaded() a_id=" + a_id);

                        // 100 is logged for every load, including loads that g_natived_view_ad
                        // keeps off screen.
                        sendLog(a_id, 100);
                        if (callback != null) {
                            if (g_natived_view_ad == false) {
                                callback.onError();
                            } else {
                                callback.onLoaded();
                            }
                        }
                        // The old wrapper and the old ad are destroyed before the new ad is
                        // stored. Because main_ad_layout is cleared here, _view_main_native builds
                        // a new view instead of only re-showing the old one.
                        remove_layout();
                        admob_remove_ad();
                        nativeAd = unifiedNativeAd;

                        if(g_natived_view_ad && nativeAd !=null) {
                            _view_main_native();
                        }
                    }
                });


                // Video assets start muted.
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();

                builder.withNativeAdOptions(adOptions);

                // Failure is only logged and reported as -100; nothing retries the load.
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        String error =
                                String.format("domain: %s, code: %d, message: %s",
                                        loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                        LOG("TMAlarmNativeAd::admob_load_native_ad() onAdFailedToLoad() error=" + error);

                        sendLog(a_id, -100);
                    }
                    // A click is forwarded to callback when one is set and logged as 102 with the
                    // current a_id.
                    @Override
                    public void onAdClicked() {

                        AlarmUtil.l_log("load_native_ad() onAdClicked()");

                        if(callback!=null) {
                            callback.onClick();
                        }

                        sendLog(a_id, 102);
                    }
                }).build();

                // Sends a default request with no extra targeting.
                adLoader.loadAd(new AdRequest.Builder().build());
            }
        });
        LOG("TMAlarmNativeAd::load_native_ad() end");
    }

    /**
     * Set only by init; while true it selects the test unit in admob_load_native_ad and enables
     * LOG.
     */
    boolean m_bDebug = false;

    /**
     * Destroys the view and then the ad, each guarded by a null check and nulled, so repeated
     * calls are harmless.
     */
    public void admob_remove_ad() {
        if (adMainView != null) {
            LOG("TMAlarmNativeAd::remove_ad() adMainView");
            adMainView.destroy();
            adMainView = null;
        }

        if (nativeAd != null) {
            LOG("TMAlarmNativeAd::remove_ad() nativeAd");
            nativeAd.destroy();
            nativeAd = null;
        }

        LOG("TMAlarmNativeAd::remove_ad() end");
    }

    /**
     * Must run on the UI thread because it inflates views and attaches them. It either re-shows
     * the existing wrapper or builds a new one.
     */
    private void _view_main_native() {
        LOG("TMAlarmNativeAd::_view_main_native() start");

        // Reuse branch: only restores visibility and does not bind a newly loaded ad, so callers
        // that want the new ad clear the wrapper first, as the load callback does.
        if (main_ad_layout != null) {
            LOG("TMAlarmNativeAd::_view_main_native() step 6");
            if (main_ad_layout.getVisibility() == View.GONE) {
                main_ad_layout.setVisibility(View.VISIBLE);
            }
        } else {
            // isBenner selects tm_ad_main; otherwise ad_layout_big is used.
            if(isBenner) {
                layout = resources.getIdentifier("tm_ad_main", "layout", package_name);
            } else {
                layout = resources.getIdentifier("ad_layout_big", "layout", package_name);
            }

            // The layout's root must be a UnifiedNativeAdView or the cast fails. Inflating with a
            // null parent drops the root's XML layout params, which params2 replaces.
            adMainView = (UnifiedNativeAdView) my_activity.getLayoutInflater()
                    .inflate(layout, null);


            if(isBenner) {
                // The banner routine handles a null ad. The standard routine needs a non-null one,
                // and this branch is only reached with nativeAd set, because both view_main_ad and
                // the load callback check it when isBenner is false.
                populateUnifiedNativeBennerAdView(nativeAd,adMainView);
            }else{
                populateUnifiedNativeAdView(nativeAd, adMainView);
            }

            LOG("TMAlarmNativeAd::_view_main_native() create");
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The ad view is centered inside the new wrapper.
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);

            main_ad_layout = new RelativeLayout(context);
            main_ad_layout.addView(adMainView, params2);

            ad_main_view.addView(main_ad_layout);

            LOG("TMAlarmNativeAd::_view_main_native() step 5");

            // 101 is logged only when a new view is built, not on the reuse branch.
            sendLog(a_id, 101);
        }
        LOG("TMAlarmNativeAd::_view_main_native() end");
    }

    /**
     * Registers the asset views looked up by id name, fills each one or hides it when its asset is
     * missing, and calls setNativeAd only after all asset views are set.
     */
    public void populateUnifiedNativeAdView(UnifiedNativeAd iNativeAd,
                                            UnifiedNativeAdView iAdView) {
        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() start");

        int ad_media_id = resources.getIdentifier("ad_media_view", "id", package_name);
        int ad_head_id = resources.getIdentifier("ad_primary", "id", package_name);
        int ad_icon_id = resources.getIdentifier("ad_icon", "id", package_name);
        int ad_store_id = resources.getIdentifier("ad_secondary", "id", package_name);
        int ad_notification_id = resources.getIdentifier("ad_notification_view", "id", package_name);

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 1");
        // The media view must be registered before setNativeAd so the main image or video renders
        // into it.
        MediaView mediaView = iAdView.findViewById(ad_media_id);
        iAdView.setMediaView(mediaView);
        iAdView.setHeadlineView(iAdView.findViewById(ad_head_id));
        iAdView.setIconView(iAdView.findViewById(ad_icon_id));
        iAdView.setStoreView(iAdView.findViewById(ad_store_id));
        iAdView.setAdvertiserView(iAdView.findViewById(ad_notification_id));

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 2");

        // A missing headline leaves the view INVISIBLE, so it keeps its space; a missing icon
        // below uses GONE, so it collapses.
        if (iNativeAd.getHeadline() == null) {
            iAdView.getHeadlineView().setVisibility(View.INVISIBLE);
        } else {
            iAdView.getHeadlineView().setVisibility(View.VISIBLE);
            ((TextView) iAdView.getHeadlineView()).setText(iNativeAd.getHeadline());
        }

        if (iNativeAd.getIcon() == null) {
            iAdView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) iAdView.getIconView()).setImageDrawable(
                    iNativeAd.getIcon().getDrawable());
            iAdView.getIconView().setVisibility(View.VISIBLE);
        }

        if (iNativeAd.getStore() == null) {
            iAdView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            iAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) iAdView.getStoreView()).setText(iNativeAd.getStore());
        }

        if (iNativeAd.getAdvertiser() == null) {
            iAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) iAdView.getAdvertiserView()).setText(iNativeAd.getAdvertiser());
            iAdView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 3");
        // Binding the ad here, after all asset views are assigned, lets the SDK track clicks and
        // impressions on them.
        iAdView.setNativeAd(iNativeAd);
        LOG("TMNoticeNativeAd::populateUnifiedNativeAdView2() step 4");

        // The video callback only logs playback end; ads without video just log that fact.
        VideoController vc = iNativeAd.getVideoController();

        if (vc.hasVideoContent()) {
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
        LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() end");
    }

    /**
     * Banner variant: binds a call-to-action button instead of the media and advertiser views.
     * With a null ad it fills placeholder text and never calls setNativeAd.
     */
    public void populateUnifiedNativeBennerAdView(UnifiedNativeAd iNativeAd,
                                            UnifiedNativeAdView iAdView) {
        int ad_head_id = resources.getIdentifier("ad_primary", "id", package_name);
        int ad_icon_id = resources.getIdentifier("ad_icon", "id", package_name);
        int ad_store_id = resources.getIdentifier("ad_secondary", "id", package_name);
        int ad_cta_id = resources.getIdentifier("cta", "id", package_name);

        LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() step 1");
        iAdView.setHeadlineView(iAdView.findViewById(ad_head_id));
        iAdView.setCallToActionView(iAdView.findViewById(ad_cta_id));
        iAdView.setIconView(iAdView.findViewById(ad_icon_id));
        iAdView.setStoreView(iAdView.findViewById(ad_store_id));

        LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() step 2");

        // A null ad skips setNativeAd and the video lookup and falls through to the placeholder
        // text in the else branch.
        if(iNativeAd!=null) {
            LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() step 3");

            if (iNativeAd.getHeadline() == null) {
                iAdView.getHeadlineView().setVisibility(View.INVISIBLE);
            } else {
                iAdView.getHeadlineView().setVisibility(View.VISIBLE);
                ((TextView) iAdView.getHeadlineView()).setText(iNativeAd.getHeadline());
            }

            if (iNativeAd.getIcon() == null) {
                iAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) iAdView.getIconView()).setImageDrawable(
                        iNativeAd.getIcon().getDrawable());
                iAdView.getIconView().setVisibility(View.VISIBLE);
            }

            if (iNativeAd.getStore() == null) {
                iAdView.getStoreView().setVisibility(View.INVISIBLE);
            } else {
                iAdView.getStoreView().setVisibility(View.VISIBLE);
                ((TextView) iAdView.getStoreView()).setText(iNativeAd.getStore());
            }

            // The call-to-action view must be a Button for the cast below.
            if (iNativeAd.getCallToAction() == null) {
                iAdView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                iAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) iAdView.getCallToActionView()).setText(iNativeAd.getCallToAction());
            }


            LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() step 3");
            iAdView.setNativeAd(iNativeAd);
            LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() step 4");

            VideoController vc = iNativeAd.getVideoController();

            if (vc.hasVideoContent()) {
                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        LOG("TMAlarmNativeAd::Video status: Video playback has ended.");
                        super.onVideoEnd();
                    }
                });
            } else {
                LOG("TMAlarmNativeAd::Video status: Ad does not contain a video asset.");
            }
        }else{
            // Placeholder content when no ad is loaded
            iAdView.getHeadlineView().setVisibility(View.VISIBLE);
            ((TextView) iAdView.getHeadlineView()).setText("Head line");
            iAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) iAdView.getStoreView()).setText("detail note");
            iAdView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button)iAdView.getCallToActionView()).setText("install");
        }
        LOG("TMAlarmNativeAd::_populateUnifiedNativeAdView() end");
    }

    ////////////////////////////////////////////
    // Facebook Library //
    ////////////////////////////////////////////
    private NativeAd fb_NativeAd;
    /**
     * Inflated Audience Network layout; remove_fb_ad drops the reference, and detaching happens
     * through the wrapper in remove_layout.
     */
    private NativeAdLayout fb_nativeAdLayout;

    public String fb_layout = "ad_fb_main";

    /**
     * Posts the Facebook load to the UI thread.
     */
    public void fb_loadNativeAd() {
        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                _fb_loadNativeAd();
            }
        });
    }

    /**
     * Creates a new NativeAd for getFacebookID() on each call and stores it in fb_NativeAd; the
     * listener drives display after a successful load.
     */
    public void _fb_loadNativeAd() {
        String fb_id = getFacebookID();

        fb_NativeAd = new NativeAd(context, fb_id);

        LOG("TMNoticeNativeAd::fb_loadNativeAd() ids=" + fb_id);


        // Create a listener to receive ad events.
        NativeAdListener nativeAdListener = new NativeAdListener() {

            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets.
                LOG("TMNoticeNativeAd::Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                LOG("TMNoticeNativeAd::Native ad failed to load: " + adError.getErrorMessage());

                // Failure is logged as -100 with the Facebook id; nothing retries.
                sendLog(getFacebookID(), -100);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                LOG("TMNoticeNativeAd::Native ad is loaded and ready to be displayed!");

                // Same rule as the AdMob path: with display turned off the caller is told onError,
                // and _fb_view_main_native then also skips showing.
                if (callback != null) {
                    if (g_natived_view_ad == false) {
                        callback.onError();
                    } else {
                        callback.onLoaded();
                    }
                }

                // 101 is sent by _fb_view_main_native when it shows the ad.
                _fb_view_main_native();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                LOG("TMNoticeNativeAd::Native ad clicked!");

                if (callback != null) {
                    callback.onClick();
                }

                sendLog(getFacebookID(), 102);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                LOG("TMNoticeNativeAd::Native ad impression logged!");
            }
        };

// Request an ad
        fb_NativeAd.loadAd(
                fb_NativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
    }

    /**
     * The check runs on the UI thread. 101 is sent whenever it passes, including when the wrapper
     * already existed and only its visibility changed.
     */
    public void _fb_view_main_native() {
        LOG("TMNoticeNativeAd::_fb_view_main_native() start");

        this.my_activity.runOnUiThread(new Runnable() {
            public void run() {
                if (g_natived_view_ad && fb_NativeAd != null) {
                    __fb_view_main_native();
                    sendLog(getFacebookID(), 101);
                }
            }
        });
    }

    /**
     * Shares main_ad_layout with the AdMob path, so if an AdMob wrapper is still attached this
     * only makes it visible. Otherwise it builds a wrapper and adds it to the window's decor view,
     * covering the whole window.
     */
    public void __fb_view_main_native() {
        LOG("TMNoticeNativeAd::__fb_view_main_native() start");

        if (main_ad_layout != null) {
            LOG("TMNoticeNativeAd::_fb_view_main_native() step 6");
            if (main_ad_layout.getVisibility() == View.GONE) {
                main_ad_layout.setVisibility(View.VISIBLE);
            }
        } else {
            // The layout name is fixed here rather than taken from fb_layout; its root must be a
            // NativeAdLayout for the cast.
            layout = resources.getIdentifier("ad_fb_layout_big", "layout", package_name);

            fb_nativeAdLayout = (NativeAdLayout)
                    my_activity.getLayoutInflater()
                            .inflate(layout, null);

            inflateAdWithMsg(fb_NativeAd, fb_nativeAdLayout);

            LOG("TMNoticeNativeAd::_fb_view_main_native() create");
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params2.addRule(RelativeLayout.CENTER_IN_PARENT);

            main_ad_layout = new RelativeLayout(context);
            main_ad_layout.addView(fb_nativeAdLayout, params2);

            Window w = my_activity.getWindow();
            // The cast requires the decor view to be a FrameLayout.
            FrameLayout rootView = (FrameLayout) w.getDecorView();
            rootView.addView(main_ad_layout);

            LOG("TMNoticeNativeAd::_fb_view_main_native() step 5");
        }
        LOG("TMNoticeNativeAd::_fb_view_main_native() end");
    }

    /**
     * Unbinds any earlier registration, puts the AdOptionsView into its container, fills the text
     * views, and registers the clickable views for the ad.
     */
    public void inflateAdWithMsg(NativeAd ad, NativeAdLayout iAdView){
        // Unregister last ad
        ad.unregisterView();

        // Add the Ad Choices icon
        int ad_choices_layout = resources.getIdentifier("ad_choices_container", "id", package_name);

        ConstraintLayout adChoicesContainer = iAdView.findViewById(ad_choices_layout);
        AdOptionsView adOptionsView = new AdOptionsView(my_activity, ad, iAdView);
        // Clearing the container first keeps repeated calls from stacking several options icons.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        int ad_head_id = resources.getIdentifier("ad_primary", "id", package_name);
        int ad_icon_id = resources.getIdentifier("ad_icon", "id", package_name);
        int ad_store_id = resources.getIdentifier("ad_secondary", "id", package_name);
        int ad_cta_id = resources.getIdentifier("fb_cta", "id", package_name);
        int ad_media_id = resources.getIdentifier("ad_media_view", "id", package_name);

        com.facebook.ads.MediaView nativeAdIcon = iAdView.findViewById(ad_icon_id);
        com.facebook.ads.MediaView nativeAdMedia = iAdView.findViewById(ad_media_id);
        TextView nativeAdTitle = iAdView.findViewById(ad_head_id);
        TextView nativeAdSocialContext = iAdView.findViewById(ad_store_id);
        Button nativeAdCallToAction = null;
        LOG("TMNoticeNativeAd::inflateAdWithMsg() ad_call_to_action=" + ad_cta_id);
        // getIdentifier gives 0 when the layout has no fb_cta id; the button lookup is then
        // skipped and nativeAdCallToAction stays null.
        if(ad_cta_id > 0) {
            nativeAdCallToAction = iAdView.findViewById(ad_cta_id);

            if(ad.hasCallToAction()) {
                nativeAdCallToAction.setVisibility(View.VISIBLE);
            }else{
                nativeAdCallToAction.setVisibility(View.INVISIBLE);
            }

            nativeAdCallToAction.setText(ad.getAdCallToAction());
        }

        // Set the Text.
        nativeAdTitle.setText(ad.getAdvertiserName());
        // The ad_primary view shows the advertiser name and the ad_secondary view shows the social
        // context.
        nativeAdSocialContext.setText(ad.getAdSocialContext());

        // You can use the following to specify the clickable areas.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // iAdView is the container, with nativeAdMedia and nativeAdIcon as the media and icon
        // views; only the title and call-to-action are listed as clickable.
        ad.registerViewForInteraction(
                iAdView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * Only drops the layout reference; remove_ad detaches the wrapper through remove_layout before
     * this runs, and then the ad is destroyed and nulled.
     */
    void remove_fb_ad() {
        if (fb_nativeAdLayout != null) {
            LOG("TMNoticeNativeAd::remove_fb_ad() fb_nativeAdLayout");
            fb_nativeAdLayout = null;
        }

        if (fb_NativeAd != null) {
            LOG("TMNoticeNativeAd::remove_fb_ad() NativeAd");
            fb_NativeAd.destroy();
            fb_NativeAd = null;
        }
    }
}
