/*
 * Wraps one Mobile Ads rewarded ad for a Cordova plugin. It loads the ad, reports whether it is
 * ready, shows it and passes its events on. init must run first, because every other method uses
 * the stored parent and cordova references. Loading, checking and showing are posted to the
 * Activity's UI thread, so callers return before that work is done. Results go back through a
 * Cordova CallbackContext or through the parent's result_view codes. The current ad and its unit
 * id are fields shared by all calls.
 */
package com.evsatix.adsystem;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

public class RewardAd {

    private boolean m_bDebug;
    private AdSystem parent;
    private CordovaWebView webview;
    private CordovaInterface cordova;
    private String admob_id;
    private String TAG = "TimeMango";

    /**
     * Only loadRewardedVideoAd writes this flag, resetting it to false; the readiness checks here
     * ask the ad's own isLoaded instead.
     */
    public boolean isLoaded = false;

    /**
     * Messages are written to Logcat only when init was given the debug flag.
     */
    public void LOG(final String text) {
        if (m_bDebug) {
            Log.d(TAG, text);
        }
    }

    /**
     * Must be called before any other method, since they all dereference parent or cordova.
     */
    public void init(final boolean _bDebug, AdSystem _p, CordovaInterface _cordova, CordovaWebView _webview) {
        m_bDebug = _bDebug;
        parent = _p;
        LOG("init() start");
        webview = _webview;
        cordova = _cordova;
        LOG("init() end");
    }

    public void is_loaded_reward(String _admob_id, final CallbackContext callbackContext) {
        LOG("is_loaded_reward() start");
        // The id must match the one passed to the last loadRewardedVideoAd. If nothing was loaded
        // yet (admob_id is null) or the id differs, ERROR is sent at once without going to the UI
        // thread.
        if (admob_id == null || admob_id.equals(_admob_id) == false) {
            LOG("is_loaded_reward() false");
            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.sendPluginResult(result);
            return;
        }
        // The ad's state is read on the UI thread, so the callback is answered asynchronously.
        final Activity a = (Activity)cordova.getActivity();
        a.runOnUiThread(new Runnable(){
            public void run() {
                if (mRewardedVideoAd == null || mRewardedVideoAd.isLoaded() == false) {
                    LOG("is_loaded_reward() false");
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                    callbackContext.sendPluginResult(result);
                }
                else {
                    LOG("is_loaded_reward() true");
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    callbackContext.sendPluginResult(result);
                }
            }
        });
    }

    /**
     * Holds the current ad; create_reward_ad results replace it and clearAd drops it.
     */
    private RewardedAd mRewardedVideoAd;
    public void loadRewardedVideoAd(String _admob_id) {
        parent.file_log("loadRewardedVideoAd() start");

        isLoaded = false;
        // Stored before the UI task runs, so create_reward_ad and its load callbacks use this id.
        admob_id = _admob_id;
        final Activity a = (Activity)cordova.getActivity();
        a.runOnUiThread(new Runnable(){
            public void run() {
                // create_reward_ad only starts the load, so the ad is stored right away and
                // reports not loaded until onRewardedAdLoaded fires.
                mRewardedVideoAd = create_reward_ad();
                parent.file_log("loadRewardedVideoAd() loadAd ok " + admob_id);
            }
        });
        LOG("loadRewardedVideoAd() end");
        return;
    }

    public void view_reward_admob() {
        LOG("view_reward_admob() start");
        final Activity a = (Activity)cordova.getActivity();
        a.runOnUiThread(new Runnable(){
            public void run() {
                // With no ready ad, failure is reported as -1 at once and nothing is shown.
                if (mRewardedVideoAd == null || mRewardedVideoAd.isLoaded() == false) {
                    LOG("view_reward_admob() not load " + admob_id);
                    result_view(-1);
                }
                else  {
                    LOG("view_reward_admob() ok");

                    // Each ad event is forwarded to result_view with the codes listed there.
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            result_view(1);
                        }

                        @Override
                        public void onRewardedAdClosed() { result_view(2); }

                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            LOG("view_reward_admob() User earned reward=" + reward.getType());
                            LOG("view_reward_admob() User earned reward=" + reward.getAmount());
                            result_view(3);
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            LOG("view_reward_admob() onRewardedAdFailedToShow() " + admob_id + " errorCode=" + errorCode);
                            result_view(-1);
                        }
                    };
                    LOG("view_reward_admob() view " + admob_id);
                    mRewardedVideoAd.show(cordova.getActivity(), adCallback);
                }
            }
        });
        LOG("view_reward_admob() end");
        return;
    }

    public void check_loaded_reward() {
        final Activity a = (Activity)cordova.getActivity();
        a.runOnUiThread(new Runnable(){
            public void run() {
                // A ready ad is left as it is; a missing or unready one is replaced by a fresh
                // load request.
                if (mRewardedVideoAd == null || mRewardedVideoAd.isLoaded() == false) {
                    LOG("check_loaded_reward() not load " + admob_id);
                    mRewardedVideoAd = create_reward_ad();
                }
                else
                    LOG("check_loaded_reward() ok");
            }
        });
    }

    private RewardedAd create_reward_ad() {
        parent.file_log("create_reward_ad()");
        // The parent's pending load callback is answered once, with OK or ERROR, and then set to
        // null so that a later load event cannot answer it again.
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                parent.file_log("onRewardedVideoAdLoaded() id=" + admob_id);
                // Ad successfully loaded.
                if (parent.load_admob_ProductsCC != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    parent.load_admob_ProductsCC.sendPluginResult(result);
                    parent.load_admob_ProductsCC = null;
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                parent.file_log("onRewardedAdFailedToLoad() " + admob_id + " errorCode=" + errorCode);
                // Ad failed to load.
                if (parent.load_admob_ProductsCC != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                    parent.load_admob_ProductsCC.sendPluginResult(result);
                    parent.load_admob_ProductsCC = null;
                }
                // A load failure also raises -1 through result_view, the same code as a failed
                // show, even when no load callback is pending.
                result_view(-1);
            }
        };
        RewardedAd ad;
        // In debug mode a unit id fixed in this code replaces admob_id; log messages still print
        // admob_id.
        if (m_bDebug)
            ad = new RewardedAd(cordova.getActivity(), "ca-app-pub-3940256099942544/5224354917");
        else
            ad = new RewardedAd(cordova.getActivity(), admob_id);
        // The load is asynchronous and reports through adLoadCallback; the ad object is returned
        // before it finishes.
        ad.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return ad;
    }

    /**
     * Only drops the reference; afterwards both readiness checks report not loaded until a new
     * load.
     */
    public void clearAd() {
        if (mRewardedVideoAd == null) {
            LOG("clearAd() end mRewardedVideoAd == null");
            return;
        }
        mRewardedVideoAd = null;
        LOG("clearAd() end");
    }

    // 1 = opened, 2 = closed, 3 = reward earned, -1 = failed
    public void result_view(int _result_value) {
        LOG("result_view() _result_value=" + _result_value);
        // Every view result is passed on to the parent.
        parent.result_view(_result_value);
    }

    public void sendJavascript(String _javascript) {
        parent.sendJavascript(_javascript);
    }
}
