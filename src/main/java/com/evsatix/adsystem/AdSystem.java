package com.evsatix.adsystem;

import android.util.Log;

import com.evrerex.timemango.plugin.AlarmUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;

/**
 * Cordova plugin that creates the ad wrappers and hands the page's calls on to them: the rewarded
 * ad (RewardAd), Vungle (VungleAd) and the native ads (TMNativeAd, TMNoticeNativeAd, one per ad unit
 * id). Each action is named after the wrapper method it calls. The wrappers report back through
 * sendJavascript, file_log, load_admob_ProductsCC and result_view.
 */
public class AdSystem extends CordovaPlugin {
    private static String TAG = "AdSystem";
    private boolean mDebug = false;

    private RewardAd reward_ad;
    private VungleAd vungle_ad;
    private HashMap<String, TMNativeAd> native_ads = new HashMap<String, TMNativeAd>();

    /**
     * The callback of the rewarded load, answered and cleared by RewardAd when the ad loads or fails.
     */
    public CallbackContext load_admob_ProductsCC = null;

    /**
     * The callback of the rewarded show, answered by result_view with each outcome.
     */
    CallbackContext view_reward_CC = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            mDebug = Boolean.valueOf(args.getString(0));
            reward_ad = new RewardAd();
            reward_ad.init(mDebug, this, cordova, webView);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("loadRewardedVideoAd")) {
            load_admob_ProductsCC = callbackContext;
            reward_ad.loadRewardedVideoAd(args.getString(0));
        } else if (action.equals("is_loaded_reward")) {
            reward_ad.is_loaded_reward(args.getString(0), callbackContext);
        } else if (action.equals("view_reward_admob")) {
            view_reward_CC = callbackContext;
            reward_ad.view_reward_admob();
        } else if (action.equals("load_native_ad")) {
            // args: ad unit id, true for the notice ad with its message line
            String admob_id = args.getString(0);
            TMNativeAd ad = native_ads.get(admob_id);
            if (ad == null) {
                boolean notice = args.optBoolean(1, false);
                ad = notice ? new TMNoticeNativeAd() : new TMNativeAd();
                String layout_name = notice ? "ad_notice" : ad.admob_layout;
                int layout = cordova.getActivity().getResources().getIdentifier(layout_name, "layout", ad.package_name);
                ad.init(mDebug, TAG, cordova.getActivity(), cordova.getActivity().getResources(), layout, webView, cordova, this);
                ad.addData("admob", admob_id);
                native_ads.put(admob_id, ad);
            }
            ad.load_native_ad(args.optString(2), callbackContext);
        } else if (action.equals("setTop")) {
            native_ads.get(args.getString(0)).setTop((float) args.getDouble(1), (float) args.getDouble(2), (float) args.getDouble(3));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("view_main_ad")) {
            native_ads.get(args.getString(0)).view_main_ad(args.optString(1, null));
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("hide_main_ad")) {
            native_ads.get(args.getString(0)).hide_main_ad();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("close_native")) {
            native_ads.get(args.getString(0)).close_native();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else if (action.equals("remove_ad")) {
            final TMNativeAd ad = native_ads.remove(args.getString(0));
            if (ad == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                return true;
            }
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ad.remove_ad();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }
            });
        } else if (action.equals("vungle_init")) {
            vungle_ad = new VungleAd();
            vungle_ad.init(mDebug, TAG, cordova.getActivity(), this, new TMInitCallback() {
                @Override
                public void onSuccess() {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }

                @Override
                public void onError() {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            });
        } else if (action.equals("load_ad")) {
            vungle_ad.load_ad(args.getString(0), callbackContext);
        } else if (action.equals("play_ad")) {
            vungle_ad.play_ad(args.getString(0), this);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Answers the rewarded show: 1 opened, 2 closed, 3 reward earned, -1 failed or not loaded.
     * The callback is kept open until the ad is closed or fails.
     */
    public void result_view(int code) {
        file_log("result_view() code=" + code);
        if (view_reward_CC == null)
            return;
        PluginResult result = new PluginResult(code == -1 ? PluginResult.Status.ERROR : PluginResult.Status.OK, code);
        result.setKeepCallback(code == 1 || code == 3);
        view_reward_CC.sendPluginResult(result);
        if (code == -1 || code == 2)
            view_reward_CC = null;
    }

    /**
     * Runs the script on the page from the UI thread, whatever thread the ad SDK calls back on.
     */
    public void sendJavascript(final String javascript) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.getEngine().evaluateJavascript(javascript, null);
            }
        });
    }

    public void file_log(String msg) {
        if (mDebug)
            Log.d(TAG, msg);
        AlarmUtil.file_log(cordova.getActivity(), "AdSystem::" + msg);
    }
}
