/*
 * Exercises the AdSystem plugin's ad actions from a bridge thread and checks the status each call
 * answers, the ad views laid over the page, and the JavaScript sent back to it. A native ad is
 * loaded, placed with setTop, shown with view_main_ad and taken away by hide, close or remove. The
 * rewarded and vungle actions answer with status codes and page callbacks. A WebView shadow
 * records every evaluated script, so a test can check a full ordered sequence rather than only
 * host.lastJs.
 */
package com.evsatix.adsystem;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrerex.timemango.plugin.Host;
import com.evsatix.timemango2.R;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.junit.runner.RunWith;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSystemTest.ShadowScriptsWebView.class)
public class AdSystemTest {
    /**
     * Ordinals of Cordova's status enum, compared with the int status each call returns.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * The unit id that a debug init makes every native ad report in its click callback, whatever
     * id the page loaded.
     */
    static final String TEST_NATIVE_UNIT = "ca-app-pub-3940256099942544/2247696110";

    /** Keeps every script the page was given, not only the last. */
    @Implements(WebView.class)
    public static class ShadowScriptsWebView extends ShadowWebView {
        /**
         * Kept static and read through the class, so setUp clears it to keep scripts of one test
         * out of the next.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    Host host;
    ViewGroup webParent;

    @Before
    public void setUp() throws Exception {
        ShadowScriptsWebView.scripts.clear();
        host = new Host();
        // Ad overlays are added as siblings of the web view under this parent, which shownAd
        // scans.
        webParent = (ViewGroup) host.webView.getView().getParent();
    }

    /** Calls the action from a bridge thread, as Cordova's exec does. */
    Host.Calls exec(String action, Object... args) throws Exception {
        return host.callFromBridge("AdSystem", action, args);
    }

    /** The ad view shown over the page, or null. */
    UnifiedNativeAdView shownAd() {
        // Scans from the last child down, so the topmost overlay wins. An overlay is any child
        // other than the web view whose first child is the native ad view.
        for (int i = webParent.getChildCount() - 1; i >= 0; i--) {
            View c = webParent.getChildAt(i);
            if (c != host.webView.getView() && c instanceof ViewGroup && ((ViewGroup) c).getChildAt(0) instanceof UnifiedNativeAdView)
                return (UnifiedNativeAdView) ((ViewGroup) c).getChildAt(0);
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAdShownOverTheWebViewAndItsClickReachesThePage() throws Exception {
        // init false selects the requested units; the later init true switches every load to the
        // test unit.
        assertEquals(OK, exec("init", "false").status());
        assertEquals(OK, exec("load_native_ad", "unit-1", false).status());
        // setTop places the ad but does not show it; only view_main_ad adds the overlay.
        assertEquals(OK, exec("setTop", "unit-1", -1, -1, 360).status());
        assertNull(shownAd());
        assertEquals(OK, exec("view_main_ad", "unit-1").status());
        UnifiedNativeAdView ad = shownAd();
        assertNotNull(ad);
        // The loaded ad's texts carry the unit id, so the headline and call-to-action show which
        // unit is on screen.
        assertEquals("Headline unit-1", text(ad, R.id.ad_primary));
        assertEquals("Install unit-1", text(ad, R.id.cta));

        ad.findViewById(R.id.cta).performClick();
        // Host.idle runs the posted work so the click's JavaScript reaches the page before lastJs
        // is read.
        Host.idle();
        assertEquals("nativeAdDidRecordClick('unit-1');", host.lastJs());

        // hide keeps the ad loaded, so view_main_ad shows it again, while close_native takes it
        // away.
        assertEquals(OK, exec("hide_main_ad", "unit-1").status());
        assertNull(shownAd());
        exec("view_main_ad", "unit-1");
        assertNotNull(shownAd());
        assertEquals(OK, exec("close_native", "unit-1").status());
        assertNull(shownAd());

        assertEquals(OK, exec("load_native_ad", "unit-2", false).status());
        exec("view_main_ad", "unit-2");
        assertNotNull(shownAd());
        assertEquals(OK, exec("remove_ad", "unit-2").status());
        assertNull(shownAd());
        // A second remove of the same unit fails, which shows remove_ad dropped the unit entirely.
        assertEquals(ERROR, exec("remove_ad", "unit-2").status());
    }

    @Test
    public void noticeAdShowsTheMessageEmptyIdFailsDebugLoadsTheTestUnit() throws Exception {
        exec("init", "false");
        // An empty unit id is refused.
        assertEquals(ERROR, exec("load_native_ad", "", false).status());

        // The last argument true loads a notice ad, whose layout shows the page's message in
        // ad_msg and the advertiser text.
        assertEquals(OK, exec("load_native_ad", "notice-1", true).status());
        exec("setTop", "notice-1", 10, 20, 360);
        exec("view_main_ad", "notice-1", "Hello page");
        UnifiedNativeAdView ad = shownAd();
        assertEquals("Hello page", text(ad, R.id.ad_msg));
        assertEquals("Advertiser notice-1", text(ad, R.id.ad_notification_view));
        // On a notice ad the primary text is what gets clicked, and it reports the same callback.
        ad.findViewById(R.id.ad_primary).performClick();
        Host.idle();
        assertEquals("nativeAdDidRecordClick('notice-1');", host.lastJs());
        exec("remove_ad", "notice-1");

        // debug loads the test unit whatever the page asks for
        exec("init", "true");
        assertEquals(OK, exec("load_native_ad", "unit-d", false).status());
        exec("view_main_ad", "unit-d");
        shownAd().findViewById(R.id.ad_primary).performClick();
        Host.idle();
        assertEquals("nativeAdDidRecordClick('" + TEST_NATIVE_UNIT + "');", host.lastJs());
    }

    @Test
    public void rewardedAdLoadsByIdAndItsShowAnswersOpenedRewardClosed() throws Exception {
        exec("init", "false");
        // Showing before any load answers ERROR with the message -1.
        Host.Calls early = exec("view_reward_admob");
        assertEquals(ERROR, early.status());
        assertEquals("-1", early.results.get(0).getMessage());
        assertEquals(ERROR, exec("is_loaded_reward", "r-1").status());

        assertEquals(OK, exec("loadRewardedVideoAd", "r-1").status());
        assertEquals(OK, exec("is_loaded_reward", "r-1").status());
        assertEquals(ERROR, exec("is_loaded_reward", "r-2").status());

        Host.Calls view = exec("view_reward_admob");
        // One show answers three results on the same call, in the order 1, 3, 2. keepCallback is
        // true on the first two so the page's callback stays alive until the last one.
        assertEquals(3, view.results.size());
        int[] codes = {1, 3, 2};
        for (int i = 0; i < 3; i++) {
            PluginResult r = view.results.get(i);
            assertEquals(OK, r.getStatus());
            assertEquals(String.valueOf(codes[i]), r.getMessage());
            assertEquals(i < 2, r.getKeepCallback());
        }

        // An empty id is refused, as it is for native ads.
        assertEquals(ERROR, exec("loadRewardedVideoAd", "").status());
    }

    @Test
    public void vungleLoadsAPlacementAndPlayReportsToThePage() throws Exception {
        exec("init", "false");
        assertEquals(OK, exec("vungle_init").status());
        assertEquals(OK, exec("load_ad", "place-1").status());
        // An empty placement id fails.
        assertEquals(ERROR, exec("load_ad", "").status());

        ShadowScriptsWebView.scripts.clear();
        // One play sends start, click, reward and end to the page in that order.
        assertEquals(OK, exec("play_ad", "place-1").status());
        assertEquals(Arrays.asList("VungleAd_onAdStart();", "VungleAd_onAdClick();", "VungleAd_onRewarded();", "VungleAd_onAdEnd();"),
                ShadowScriptsWebView.scripts);

        // Playing the same placement again sends onError as its last script.
        exec("play_ad", "place-1");
        assertEquals("VungleAd_onError();", host.lastJs());
    }
}
