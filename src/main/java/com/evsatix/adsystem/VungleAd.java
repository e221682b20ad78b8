/*
 * Wraps the Vungle SDK for the AdSystem plugin. init starts the SDK and reports to an optional
 * TMInitCallback, load_ad caches a placement and answers a Cordova callback, and isLoaded asks
 * whether that placement can play. play_ad shows the ad and forwards playback events to JavaScript
 * through AdSystem.sendJavascript. load_ad acts only after Vungle.isInitialized() is true, so init
 * has to come first.
 */
package com.evsatix.adsystem;

import android.content.Context;
import android.util.Log;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class VungleAd {
    String TAG="AdSystem";
    boolean m_bDebug=false;
    private AdSystem parent;
    Context context;

    /**
     * Writes to Logcat under TAG only while m_bDebug is true.
     */
    public void LOG(String msg){
        if(m_bDebug)
            Log.d(TAG, msg);
    }

    /**
     * The fields are set before Vungle.init, so LOG inside the SDK callbacks already uses the
     * given tag and debug flag. callback may be null; onAutoCacheAdAvailable only logs.
     */
    public void init(boolean d,String tag,final Context con,AdSystem _parent,final TMInitCallback callback){
        context=con;
        m_bDebug=d;
        parent=_parent;
        TAG=tag;

        Vungle.init("YOUR_VUNGLE_APP_ID", con, new InitCallback() {
            @Override
            public void onSuccess() {
                // Initialization has succeeded
                LOG("VungleAd::init() Vungle ok");
                if(callback!=null) callback.onSuccess();
            }

            @Override
            public void onError(VungleException exception) {
                // Initialization error has occurred
                    LOG("VungleAd::init() Vungle onError");
                if(callback!=null) callback.onError();
            }

            @Override
            public void onAutoCacheAdAvailable(String placementId) {
                // Callback notifying that an ad, which was attempted to be pre-cached, is available.
                LOG("VungleAd::init() Vungle onAutoCacheAdAvailable() placementId="+placementId);
            }
        });
    }


    /**
     * Before initialization this only logs, and callbackContext then receives no result. After
     * initialization, the load answers OK on success and ERROR on failure.
     */
    public void load_ad(String placementId, final CallbackContext callbackContext){
        if(Vungle.isInitialized()){

            Vungle.loadAd(placementId, new LoadAdCallback() {

                @Override
                public void onAdLoad(String placementId){
                    // Ad has been successfully loaded and cached
                    LOG("VungleAd::load_ad() onAdLoad");
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            @Override
            public void onError(String id, VungleException exception){
                LOG("VungleAd::load_ad() onError");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            }
        });
        }else{
            LOG("VungleAd::load_ad() not init");
        }
    }

    /**
     * Returns the result of Vungle.canPlayAd for the placement unchanged.
     */
    public boolean isLoaded(String placementId){
        if (Vungle.canPlayAd(placementId)) {
            // Ad is available and playable
            return true;
        } else return false;
    }

    /**
     * Uses the adSystem argument, not the parent field, for its JavaScript calls. Start, the
     * three-argument end, click, reward and error each call a fixed JavaScript function with no
     * arguments. onAdViewed, the one-argument onAdEnd and onAdLeftApplication only log.
     */
    public void play_ad(String placementId,final AdSystem adSystem){
        Vungle.playAd(placementId, null, new PlayAdCallback() {
            public void onAdStart(String id){
                LOG("VungleAd::play_ad() onAdStart");
                adSystem.sendJavascript("VungleAd_onAdStart();");
            }
            public void onAdViewed(String id){
                LOG("VungleAd::play_ad() onAdViewed");
            }

            public void onAdEnd(String id){
                LOG("VungleAd::play_ad() onAdEnd");
            }

            public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked){
                LOG("VungleAd::play_ad() onAdEnd1");
                adSystem.sendJavascript("VungleAd_onAdEnd();");
            }

            public void onAdClick(String id){
                LOG("VungleAd::play_ad() onAdClick");
                adSystem.sendJavascript("VungleAd_onAdClick();");
            }

            @Override
            public void onAdRewarded(String id) {
                LOG("VungleAd::play_ad() onAdRewarded");
                adSystem.sendJavascript("VungleAd_onRewarded();");
            }

            public void onAdLeftApplication(String id){
                LOG("VungleAd::play_ad() onAdLeftApplication");
            }

            @Override
            public void onError(String id, VungleException exception) {
                LOG("VungleAd::play_ad() onError");
                adSystem.sendJavascript("VungleAd_onError();");
            }
        });
    }
}
