/*
 * Shows one native ad as an overlay above a Cordova web view and reports load results to
 * JavaScript through a Cordova callback. init stores the activity, resources, layout id and web
 * view, and setTop stores the requested position. load_native_ad runs the Google unified native
 * loader on the UI thread and stores the ad in nativeAd. view_main_ad then inflates the layout,
 * fills it from that ad, sizes it and adds it inside a RelativeLayout to the web view's parent
 * FrameLayout. A parallel path loads and shows an Audience Network native banner. main_ad_layout
 * is the shared state: while it is non-null the view methods only make it visible again, and
 * remove_layout detaches and clears it.
 */
package com.evsatix.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

public class TMNativeAd {
	/**
	 * init replaces this tag, and LOG writes nothing unless m_bDebug is true.
	 */
	String 		TAG = "AdSystem";
	String  	a_id;
	/**
	 * When m_bDebug is true this fixed unit id is requested instead of admob_id.
	 */
	String 		admob_native_text_id = "ca-app-pub-3940256099942544/2247696110";
		
	public String 	admob_id;
	public String 	facebook_id;
	/**
	 * Layout resource id passed to init; it is inflated and cast to UnifiedNativeAdView, so its
	 * root must be that class.
	 */
	public int 		layout;

	Resources 		resources;
	AdSystem 		parent;

	/**
	 * Non-null once a wrapper has been built and attached, and it stays set until remove_layout
	 * runs; the view methods use it to decide between building and just showing.
	 */
	RelativeLayout 	main_ad_layout;
	
	Activity 		my_activity;
	CordovaWebView 	my_webView;
	CordovaInterface my_cordova;
	/**
	 * nat_left and nat_top are in a design space base_width units wide and are scaled by
	 * widthPixels / base_width; -1 in either one selects a centred or computed position instead.
	 */
	float 			nat_top,nat_left,base_width;
	Context 		context;
	/**
	 * The listeners read this field when they fire, so a result goes to whichever callback the
	 * most recent load call stored.
	 */
	CallbackContext m_callbackContext;

	AdLoader 		adLoader = null;
	private NativeBannerAd fb_bennerNativeAd;
	
	/**
	 * Every getIdentifier lookup uses this package, so the ids and layouts must be defined under
	 * it.
	 */
	String 			package_name = "com.evsatix.timemango2";
boolean m_bDebug = false;
boolean isInner = true;
String current_ad_type = "admob";

String 			admob_layout = "ad_main";
public String 			fb_layout = "ad_fb_main";
private NativeAdLayout fb_nanner_nativeAdLayout;

/**
 * Any ad_type other than "admob" is stored as the Facebook id; a null ad_type throws.
 */
public void addData(String ad_type,String _id) {
	if(ad_type.equals("admob"))
		admob_id = _id;
	else
		facebook_id = _id;
}

public void LOG(String str) {
	if(m_bDebug)
 		Log.d(TAG,str);
}

/**
 * This must run before any load or view call, because those calls dereference my_cordova,
 * resources and my_webView; the activity also serves as the loaders' context.
 */
public void init(Boolean bDebug,String TAG_name,Activity activity,Resources resources,int layout,CordovaWebView view,CordovaInterface coridova,AdSystem parent) {
	this.parent = parent;
	this.m_bDebug = bDebug;
	TAG = TAG_name;
	this.my_activity = activity;
	this.context = activity;
	this.resources = resources;
	this.layout = layout;
	this.my_webView = view;
	this.my_cordova = coridova;
	
	LOG("TMNativeAd::init() admob_native_text_id="+admob_native_text_id);
}

/**
 * Only stores the values; they are read when a view is next built, so they do not move a layout
 * that is already showing.
 */
public void setTop(float _l,float _t,float baseWidth) {
	nat_left = _l;
	nat_top = _t;
	base_width = baseWidth;
}

/**
 * Whatever current_ad_type holds, this goes through the AdMob loader.
 */
public void load_native_ad(String app_name,CallbackContext callbackContext) {
	LOG("TMNativeAd::load_native_ad() current_ad_type="+current_ad_type);
	admob_load_native_ad(callbackContext);
}

/**
 * The layout is removed rather than hidden, so the next view_main_ad rebuilds it; the null check
 * runs on the caller's thread and the removal runs on the UI thread.
 */
public void hide_main_ad() {
	if(main_ad_layout!=null) {
		my_cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				remove_layout();
			}
		});
	}
}

/**
 * Detaches the overlay and destroys the AdMob view and ad, so isLoaded returns false afterwards.
 */
public void close_native() {
	my_cordova.getActivity().runOnUiThread(new Runnable() {
		public void run() {
			LOG("TMNativeAd::close_native() start");
			remove_ad();
			LOG("TMNativeAd::close_native() end");
		}
	});
}
/**
 * Must run on the UI thread; the web view's parent is cast to FrameLayout, matching where
 * _view_main_native added the wrapper.
 */
public void remove_layout() {
	if(main_ad_layout!=null) {
		LOG("TMNativeAd::remove_ad() main_ad_layout");
		FrameLayout frameLayout = (FrameLayout) my_webView.getView().getParent();
		if(frameLayout!=null)
			frameLayout.removeView(main_ad_layout);

		main_ad_layout = null;
	}
}
public void remove_ad() {
	LOG("TMNativeAd::remove_ad() start");
	remove_layout();

	admob_remove_ad();

	LOG("TMNativeAd::remove_ad() end");
}

/**
 * msg is captured by the runnable and passed on unchanged; the string "null" counts as no message.
 */
public void view_main_ad(String msg) {
	my_cordova.getActivity().runOnUiThread(new Runnable() {
		public void run() {
			LOG("TMNativeAd::view_main_ad() start current_ad_type="+current_ad_type);
			_view_main_native(msg);
			LOG("TMNativeAd::view_main_ad() end");
		}
	});
}

/**
 * True only while a loaded AdMob ad is stored; each load clears it at the start, and
 * admob_remove_ad clears it as well.
 */
public boolean isLoaded( ) {
	if(nativeAd!=null)
		return true;
	
	return false;
}

// --------------------------------------------------------------------------------------------------------------
public String getAdmobID( ) {
	return admob_id;
}
public String getFacebookID( ) {
	return facebook_id;
}

// --------------------------------------------------------------------------------------------------------------
UnifiedNativeAd nativeAd;
/**
 * nativeAd is cleared at once, so isLoaded reports false for the whole load, and the earlier ad is
 * kept in oldNativeAd so it can be destroyed only once a replacement arrives.
 */
public void admob_load_native_ad(CallbackContext callbackContext) {
	LOG("TMNativeAd::load_native_ad() start");
	m_callbackContext = callbackContext;

	final UnifiedNativeAd oldNativeAd = nativeAd;
	nativeAd = null;
	my_cordova.getActivity().runOnUiThread(new Runnable() {
		public void run() {
			// The test id is the default and is replaced by admob_id only when debug is off.
			a_id = admob_native_text_id;
			if(!m_bDebug)
				a_id = getAdmobID();

			LOG("TMNativeAd::admob_load_native_ad() a_id="+a_id);
			AdLoader.Builder builder = new AdLoader.Builder(context, a_id);

			builder.forUnifiedNativeAd(
					new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
						// OnUnifiedNativeAdLoadedListener implementation.
						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
							LOG("admob_load_native_ad() onUnifiedNativeAdLoaded() a_id="+a_id);
							// Destroys the view and any ad shown from an earlier load before the
							// new ad is stored; the identity check keeps the ad just delivered
							// from being destroyed.
							admob_remove_ad();
							if(oldNativeAd!=null && oldNativeAd!=unifiedNativeAd)
								oldNativeAd.destroy();
							nativeAd = unifiedNativeAd;
							// OK is sent only after nativeAd is set, so a view call made in
							// response finds the ad.
							m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
						}

					});
			// Video ads start muted.
			VideoOptions videoOptions =
					new VideoOptions.Builder()
							.setStartMuted(true)
							.build();

			NativeAdOptions adOptions = new NativeAdOptions.Builder()
					.setVideoOptions(videoOptions)
					.build();

			builder.withNativeAdOptions(adOptions);

			// On failure nativeAd stays null and the callback gets ERROR; a view call after that
			// shows placeholder texts.
			adLoader = builder.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					String error =
							String.format(
									"domain: %s, code: %d, message: %s",
									loadAdError.getDomain(),
									loadAdError.getCode(),
									loadAdError.getMessage());
					LOG("TMNativeAd::admob_load_native_ad() onAdFailedToLoad() error="+error);
					m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
				@Override
				public void onAdClicked() {
					// Notify the page of the click.
					parent.sendJavascript("nativeAdDidRecordClick('"+a_id+"');");
				}
			}).build();

			adLoader.loadAd(new AdRequest.Builder().build());
		}
	});
	
	LOG("TMNativeAd::load_native_ad() end");
}
/**
 * Destroys the ad view and ad but leaves main_ad_layout attached; remove_layout is what detaches
 * the wrapper.
 */
public void admob_remove_ad() {
	if(adMainView!=null) {
		LOG("TMNativeAd::remove_ad() adMainView");

		adMainView.destroy();

		adMainView = null;
	}

	if(nativeAd!=null) {
		LOG("TMNativeAd::remove_ad() nativeAd");
		nativeAd.destroy();
		nativeAd = null;
	}
	LOG("TMNativeAd::remove_ad() end");
}
	
UnifiedNativeAdView adMainView;
/**
 * Runs on the UI thread through view_main_ad. When the wrapper already exists it is only made
 * visible again, so msg and a newly loaded ad do not appear until remove_layout has run.
 */
public void _view_main_native(String msg) {
	LOG("TMNativeAd::_view_main_native() start");
	Display display = my_cordova.getActivity().getWindowManager().getDefaultDisplay();
	DisplayMetrics outMetrics = new DisplayMetrics();
	display.getMetrics(outMetrics);

	// Width and density come from the application resources; outMetrics from the default display
	// supplies the dpWidth that sets the banner size.
	float heightPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	float widthPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	float scale = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
	float dpHeight = outMetrics.heightPixels / scale;
	float dpWidth = outMetrics.widthPixels / scale;
	
	float dpHeight1 = heightPixels / scale;
	float dpWidth1 = widthPixels / scale;
	RelativeLayout.LayoutParams rlp;
	if(main_ad_layout!=null) {
		LOG("TMNativeAd::_view_main_native() step 6");
		if(main_ad_layout.getVisibility() == View.GONE)
			main_ad_layout.setVisibility(View.VISIBLE);
	}
	else {
		LOG("TMNativeAd::load_main_native_ad() step msg="+msg);
		adMainView = (UnifiedNativeAdView) my_cordova.getActivity().getLayoutInflater().inflate(layout, null);
		// JavaScript may pass the text "null", which is treated the same as a missing message.
		if(msg!=null && !msg.equals("null")) {
			populateUnifiedNativeAdViewWithMsg(nativeAd, adMainView,msg);
		}
		else {
			populateUnifiedNativeAdView(nativeAd, adMainView);
		}

		LOG("TMNativeAd::_view_main_native() create");
		int leftMargin,topMargin = 0;
		LOG("TMNativeAd::_view_main_native() nat_top="+nat_top);
		LOG("TMNativeAd::_view_main_native() dpWidth2="+dpWidth);
		// The width is 84% of the screen width in dp, capped at 348, and the height is a quarter
		// of the uncapped width. At 411 dp this gives 345 × 86; at 480 dp the width is 403, the
		// height becomes 100 and the width is cut to 348.
		int benner_width = (int)(dpWidth*0.84);
		int benner_height = (int)(benner_width*0.25);
		if(benner_width>348)
			benner_width = 348;
		LOG("TMNativeAd::_view_main_native() benner_width="+benner_width);
		if(nat_left == -1) {
			int benner_left = (int)(dpWidth1-benner_width);
			leftMargin = (int)(benner_left*scale + 0.5f);
			// Converts dp to pixels with rounding; 345 dp at density 2.625 gives 906.125 + 0.5,
			// which is cast to 906 px.
			rlp = new RelativeLayout.LayoutParams((int)(benner_width * scale + 0.5f), (int)(benner_height * scale + 0.5f));
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}
		else {
			// The design-space left value is scaled to pixels; with widthPixels 1080, base_width
			// 720 and nat_left 60 the margin is 90 px.
			leftMargin = (int)((widthPixels / base_width) * nat_left);
			rlp = new RelativeLayout.LayoutParams((int)(benner_width * scale + 0.5f), (int)(benner_height * scale + 0.5f));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rlp.leftMargin = leftMargin;
		}
		if(nat_top == -1) {
			rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}
		else {
			// The top value is also scaled by the width ratio, so nat_top 200 with 1080 / 720
			// gives a 300 px margin.
			float _top = nat_top * widthPixels / base_width;
			LOG("TMNativeAd::_view_main_native() _top="+_top);
			topMargin = (int)_top;
			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			rlp.topMargin = topMargin;
		}
		LOG("TMNativeAd::_view_main_native() widthPixels="+widthPixels+",heightPixels="+heightPixels+",dpWidth="+dpWidth1+",dpWidth2="+dpWidth+",dpHeight="+dpHeight1+",dpHeight2="+dpHeight+",new nat_top="+nat_top+",nat_left="+nat_left+",scale="+scale+",rlp.topMargin="+topMargin+",leftMargin="+leftMargin);
		// The rules in rlp are resolved inside this new wrapper, which then goes into the web
		// view's parent.
		main_ad_layout = new RelativeLayout(my_cordova.getActivity());
		main_ad_layout.addView(adMainView, rlp);

		// The cast throws if the parent is not a FrameLayout. If the parent is null,
		// main_ad_layout is still set, so later calls only change its visibility.
		FrameLayout frameLayout = (FrameLayout) my_webView.getView().getParent();

		if(frameLayout!=null)
			frameLayout.addView(main_ad_layout);
		LOG("TMNativeAd::_view_main_native() step 5");
	}
	LOG("TMNativeAd::_view_main_native() end");
}

public void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
	_populateUnifiedNativeAdView(nativeAd, adView,0,null);
}

public void populateUnifiedNativeAdViewWithMsg(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView,String msg) {
	_populateUnifiedNativeAdView(nativeAd, adView,1,msg);
}

/////////////////////////////////////////////////////////////////////////////////////////
// ad_primary / ad_icon / ad_secondary / cta
/////////////////////////////////////////////////////////////////////////////////////////
public void _populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, int type, String msg) {
	LOG("TMNativeAd::_populateUnifiedNativeAdView() start type="+type);
	// Views are found by resource name, so the inflated layout must define ad_primary, ad_icon,
	// ad_secondary and cta.
	int primary_id = resources.getIdentifier("ad_primary", "id", package_name);
	int icon_id = resources.getIdentifier("ad_icon", "id", package_name);
	int secondary_id = resources.getIdentifier("ad_secondary", "id", package_name);
	int ad_btn_id = resources.getIdentifier("cta", "id", package_name);
	LOG("TMNativeAd::_populateUnifiedNativeAdView() step 1");
	// Type 1 also requires an ad_msg TextView in the layout.
	if(type==1) {
  		LOG("TMNativeAd::_populateUnifiedNativeAdView() msg="+msg);
		TextView msg_text = ((TextView) adView.findViewById(resources.getIdentifier("ad_msg", "id", package_name)));
		msg_text.setText(msg);
	}

	// Set the ad assets.
	adView.setHeadlineView(adView.findViewById(primary_id));
	adView.setCallToActionView(adView.findViewById(ad_btn_id));
	adView.setIconView(adView.findViewById(icon_id));
	adView.setStoreView(adView.findViewById(secondary_id));

	LOG("TMNativeAd::_populateUnifiedNativeAdView() step 2");
	if(nativeAd!=null) {
		LOG("TMNativeAd::_populateUnifiedNativeAdView() step 3");
		// A missing headline, store or call to action is made INVISIBLE, which keeps its space; a
		// missing icon is made GONE, which collapses it.
		if (nativeAd.getHeadline() == null) {
			adView.getHeadlineView().setVisibility(View.INVISIBLE);
		} else {
			adView.getHeadlineView().setVisibility(View.VISIBLE);
			((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		}

		if (nativeAd.getIcon() == null) {
			adView.getIconView().setVisibility(View.GONE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
			adView.getIconView().setVisibility(View.VISIBLE);
		}

		if (nativeAd.getStore() == null) {
			adView.getStoreView().setVisibility(View.INVISIBLE);
		} else {
			adView.getStoreView().setVisibility(View.VISIBLE);
			((TextView) adView.getStoreView()).setText(nativeAd.getStore());
		}
		if (nativeAd.getCallToAction() == null) {
			adView.getCallToActionView().setVisibility(View.INVISIBLE);
		} else {
			adView.getCallToActionView().setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		}

		// This method tells the Google Mobile Ads SDK that you have finished populating your
		// native ad view with this native ad.
		LOG("TMNativeAd::_populateUnifiedNativeAdView() step 3");
		// Called only after every asset view has been filled, as the SDK comment notes.
		adView.setNativeAd(nativeAd);

		LOG("TMNativeAd::_populateUnifiedNativeAdView() step 4");
		// The callback only logs the end of playback; ads without video just log that fact.
		VideoController vc = nativeAd.getVideoController();

		// Logs whether or not this ad has a video asset.
		if (vc.hasVideoContent()) {
			vc.setVideoLifecycleCallbacks(
					new VideoController.VideoLifecycleCallbacks() {
						@Override
						public void onVideoEnd() {
							LOG("TMNativeAd::Video status: Video playback has ended.");
							super.onVideoEnd();
						}
					});
		} else {
			LOG("TMNativeAd::Video status: Ad does not contain a video asset.");
		}
	}
	else {
		// No ad loaded: show placeholder texts.
		adView.getHeadlineView().setVisibility(View.VISIBLE);
		((TextView) adView.getHeadlineView()).setText("Head line");
		adView.getStoreView().setVisibility(View.VISIBLE);
		((TextView) adView.getStoreView()).setText("detail note");
		adView.getCallToActionView().setVisibility(View.VISIBLE);
		((Button) adView.getCallToActionView()).setText("install");
	}
	LOG("TMNativeAd::_populateUnifiedNativeAdView() end");
}

// --------------------------------------------------------------------------------------------------------------
public void fb_loadNativeAd(CallbackContext callbackContext) {
	m_callbackContext = callbackContext;
	String ids = getFacebookID();

	LOG("TMNativeAd::fb_loadNativeAd() ids="+ids);
	fb_bennerNativeAd = new NativeBannerAd(context, ids);
	NativeAdListener nativeAdListener = new NativeAdListener() {
		@Override
		public void onMediaDownloaded(Ad ad) {
			// Native ad finished downloading all assets
			LOG("Native ad finished downloading all assets.");
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			// Native ad failed to load
			LOG("Native ad failed to load: " + adError.getErrorMessage());
			m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
		}

		@Override
		public void onAdLoaded(Ad ad) {
			// Native ad is loaded and ready to be displayed
			LOG("Native ad is loaded and ready to be displayed!");
			m_callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		}

		@Override
		public void onAdClicked(Ad ad) {
			// Native ad clicked
			LOG("Native ad clicked!");
			parent.sendJavascript("nativeAdDidRecordClick('" + a_id + "');");
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			// Native ad impression
			LOG("Native ad impression logged!");
		}
	};

	// Request an ad
	fb_bennerNativeAd.loadAd(fb_bennerNativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
}

/**
 * Uses the same banner size as the AdMob path, but the layout is found by the name in fb_layout,
 * the banner is always aligned to the parent top, and fb_bennerNativeAd must already be loaded
 * because inflateAd dereferences it.
 */
public void _fb_view_main_native(String msg) {
	LOG("TMNativeAd::_fb_view_main_native() start");
	Display display = my_cordova.getActivity().getWindowManager().getDefaultDisplay();
	DisplayMetrics outMetrics = new DisplayMetrics();
	display.getMetrics(outMetrics);

	float heightPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().heightPixels;
	float widthPixels = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
	float scale = my_cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
	float dpHeight = outMetrics.heightPixels / scale;
	float dpWidth = outMetrics.widthPixels / scale;
	
	float dpHeight1 = heightPixels / scale;
	float dpWidth1 = widthPixels / scale;
	RelativeLayout.LayoutParams rlp;
	int leftMargin,topMargin;
	if(main_ad_layout!=null) {
		LOG("TMNativeAd::_fb_view_main_native() step 6");
		if(main_ad_layout.getVisibility() == View.GONE)
			main_ad_layout.setVisibility(View.VISIBLE);
	}
	else {
		LOG("TMNativeAd::_fb_view_main_native() step msg="+msg);
		int resId = resources.getIdentifier(fb_layout, "layout", package_name);
		
		fb_nanner_nativeAdLayout = (NativeAdLayout) my_cordova.getActivity().getLayoutInflater().inflate(resId, null);
		inflateAd(fb_bennerNativeAd, fb_nanner_nativeAdLayout);

		LOG("TMNativeAd::_fb_view_main_native() create");
		LOG("TMNativeAd::_fb_view_main_native() nat_top="+nat_top);
		int benner_width = (int)(dpWidth*0.84);
		int benner_height = (int)(benner_width*0.25);
		if(benner_width>348)
			benner_width = 348;
		
		if(nat_left == -1) {
			int benner_left = (int)(dpWidth1-benner_width);
			leftMargin = (int)(benner_left*scale + 0.5f);
			rlp = new RelativeLayout.LayoutParams((int)(benner_width * scale + 0.5f), (int)(benner_height * scale + 0.5f));
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}
		else {
			leftMargin = (int)((widthPixels / base_width) * nat_left);
			rlp = new RelativeLayout.LayoutParams((int)(benner_width * scale + 0.5f), (int)(benner_height * scale + 0.5f));
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			rlp.leftMargin = leftMargin;
		}
		
		if(nat_top == -1) {
			// With nat_top -1, the margin is the screen height in dp minus 300, in pixels. For
			// example, 1920 px at density 3 gives (640 − 300) × 3 = 1020.
			topMargin = (int)((dpHeight1-(300)) * scale + 0.5f);
		}
		else {
			float _top = nat_top * widthPixels / base_width;
			LOG("TMNativeAd::_fb_view_main_native() _top="+_top);
			topMargin = (int)_top;
		}
		
		LOG("TMNativeAd::_fb_view_main_native() widthPixels="+widthPixels+",heightPixels="+heightPixels+",dpWidth="+dpWidth1+",dpWidth2="+dpWidth+",dpHeight="+dpHeight1+",dpHeight2="+dpHeight+",new nat_top="+nat_top+",nat_left="+nat_left+",scale="+scale+",rlp.topMargin="+topMargin+",leftMargin="+leftMargin);

		// The top rule applies in both cases, so even the -1 case is placed by topMargin rather
		// than centred.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.topMargin = topMargin;

		main_ad_layout = new RelativeLayout(my_cordova.getActivity());
		main_ad_layout.addView(fb_nanner_nativeAdLayout, rlp);

		FrameLayout frameLayout = (FrameLayout) my_webView.getView().getParent();

		if(frameLayout!=null)
			frameLayout.addView(main_ad_layout);
		LOG("TMNativeAd::_fb_view_main_native() step 5");
	}
	LOG("TMNativeAd::_view_main_native() end");
}

/**
 * The ad is unregistered first so that it can be registered again with this layout; the container
 * is cleared before the options view goes in at index 0, so repeated calls leave only one.
 */
public void inflateAd(NativeBannerAd nativeAd, NativeAdLayout nativeAdLayout) {
	// Unregister last ad
	nativeAd.unregisterView();

	// Add the AdOptionsView
	RelativeLayout adChoicesContainer =
			(RelativeLayout) nativeAdLayout.findViewById(resources.getIdentifier("ad_choices_container", "id", package_name));
	AdOptionsView adOptionsView = new AdOptionsView(my_activity, nativeAd, nativeAdLayout);
	adChoicesContainer.removeAllViews();
	adChoicesContainer.addView(adOptionsView, 0);

	// Create native UI using the ad metadata.
	
	int primary_id = resources.getIdentifier("ad_primary", "id", package_name);
	int icon_id = resources.getIdentifier("ad_icon", "id", package_name);
	int secondary_id = resources.getIdentifier("ad_secondary", "id", package_name);
	int ad_btn_id = resources.getIdentifier("cta", "id", package_name);
	int ad_touch_id = resources.getIdentifier("ad_touch", "id", package_name);
	// In this layout the icon must be a MediaView, and it is passed to registerViewForInteraction
	// rather than filled by hand.
	MediaView nativeAdIcon = (MediaView) nativeAdLayout.findViewById(icon_id);
	TextView nativeAdTitle = (TextView) nativeAdLayout.findViewById(primary_id);
	ImageView adTouch = (ImageView) nativeAdLayout.findViewById(ad_touch_id);
	TextView nativeAdSocialContext = (TextView) nativeAdLayout.findViewById(secondary_id);
	Button nativeAdCallToAction = (Button) nativeAdLayout.findViewById(ad_btn_id);

	// Set the Text.
	nativeAdTitle.setText(nativeAd.getAdvertiserName());
	nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
	// Without a call to action the button keeps its space, made INVISIBLE, and still gets the
	// text.
	nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
	nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

	// Create a list of clickable views
	List<View> clickableViews = new ArrayList<>();
	clickableViews.add(nativeAdTitle);
	clickableViews.add(adTouch);
	clickableViews.add(nativeAdCallToAction);

	// Register the title, touch area and CTA button to listen for clicks.
	nativeAd.registerViewForInteraction(nativeAdLayout, nativeAdIcon, clickableViews);
}

/**
 * Drops the layout reference without removing it from main_ad_layout; the ad is unregistered from
 * its views before it is destroyed.
 */
void remove_fb_ad() {
	if(fb_nanner_nativeAdLayout!=null) {
		LOG("TMNativeAd::remove_fb_ad() fb_nanner_nativeAdLayout");
		fb_nanner_nativeAdLayout = null;
	}

	if(fb_bennerNativeAd!=null) {
		fb_bennerNativeAd.unregisterView();
		LOG("TMNativeAd::remove_fb_ad() fb_bennerNativeAd");
		fb_bennerNativeAd.destroy();
		fb_bennerNativeAd = null;
	}
}

}
