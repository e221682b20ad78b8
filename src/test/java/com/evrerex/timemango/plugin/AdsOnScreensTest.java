/*
 * Robolectric tests that start each alarm screen the way its caller would, then check the native
 * ad placed in its ad_main_view container and the ad log entries the app posts to a local
 * AppServer. setUp starts the server, clears its records and points the plugin at it with setInfo
 * before any screen starts, and tearDown stops it. start builds each screen's intent, shownAd digs
 * the ad view out of the container, and adLogs turns recorded log/CAD/run posts into "ids value"
 * strings that count tallies.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsatix.timemango2.R;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AdsOnScreensTest {
    /**
     * The expected ad texts are built from this unit: headline, advertiser and call-to-action
     * texts, and the ids in the ad logs, all end with it when g_ad_debug is not set.
     */
    static final String UNIT = "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
    /**
     * The unit the ad log must name once g_ad_debug is "true".
     */
    static final String TEST_UNIT = "ca-app-pub-3940256099942544/2247696110";

    Host host;
    AppServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // A new server for each test; its base() becomes the plugin's server_address, so the app's
        // log posts are recorded here.
        server = AppServer.start(0);
        // Clears earlier records so the log counts below see only this test's posts.
        AppServer.clearRecords();
        host.call("TimeMango", "setInfo", "server_address", server.base());
        host.call("TimeMango", "setInfo", "language", "ko_kr");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen with the intent its caller sends (TimeMango actions, CallAlarmActive). */
    ActivityController<? extends Activity> start(Class<? extends Activity> c) throws Exception {
        Intent in;
        // AlarmActivity0 and AlarmActivity1 are started through the plugin calls, so the test uses
        // the intent the plugin built; the assert checks that the plugin started the expected
        // class.
        if (c == AlarmActivity0.class || c == AlarmActivity1.class) {
            if (c == AlarmActivity0.class)
                host.call("TimeMango", "call_alarm_view0", "1", "1");
            else
                host.call("TimeMango", "call_alarm_view1", "1", "1", 0);
            in = shadowOf(app).getNextStartedActivity();
            assertEquals(c.getName(), in.getComponent().getClassName());
        } else {
            in = new Intent(app, c).putExtra("p_id", 1).putExtra("t_id", 1);
            if (c == AlarmActivity6.class)
                in.putExtra("t_o_id", 1).putExtra("time_value", 5);
            if (c == AlarmActivity5.class || c == AlarmActivity6.class || c == NormalAlarm.class)
                in.putExtra("preview", 0);
        }
        // setup() runs create, start and resume; Host.idle then lets queued work place the ad
        // before the test inspects the screen.
        ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, in).setup();
        Host.idle();
        return ac;
    }

    static ViewGroup adBox(Activity a) {
        return a.findViewById(R.id.ad_main_view);
    }

    /** The ad view the screen shows in its ad_main_view container. */
    static UnifiedNativeAdView shownAd(Activity a) {
        ViewGroup box = adBox(a);
        // Exactly one child is required, and the screen name labels any failure; the ad view is
        // the first child of that child, and a different layout fails the cast.
        assertEquals(a.getClass().getSimpleName(), 1, box.getChildCount());
        return (UnifiedNativeAdView) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The ad log entries (ids, value) the app server was sent. */
    static List<String> adLogs() throws Exception {
        List<String> l = new ArrayList<>();
        // Each record's "data" field is JSON with ids and value, so an entry reads, for example,
        // UNIT + " 100".
        for (java.util.Map<String, String> r : AppServer.records("log/CAD/run")) {
            JSONObject d = new JSONObject(r.get("data"));
            l.add(d.getString("ids") + " " + d.getInt("value"));
        }
        return l;
    }

    static long count(List<String> l, String s) {
        return l.stream().filter(s::equals).count();
    }

    @Test
    public void alarmScreensShowTheirAdAndAClickStopsTheSound() throws Exception {
        // Turns ad display on; without it, as in the next test, the container stays empty.
        host.call("TimeMango", "setInfo", "g_natived_view_ad", "true");
        List<Class<? extends Activity>> screens = Arrays.asList(AlarmActivity0.class, AlarmActivity1.class,
                AlarmActivity5.class, AlarmActivity6.class, AlarmActivityNews.class, AlarmActivityRadio.class,
                AlarmActivityStock.class, NormalAlarm.class, AlarmActivityWeather.class);
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        for (Class<? extends Activity> c : screens) {
            String name = c.getSimpleName();
            ActivityController<? extends Activity> ac = start(c);
            Activity a = ac.get();
            UnifiedNativeAdView ad = shownAd(a);
            assertEquals(name, "Headline " + UNIT, text(ad, R.id.ad_primary));
            // The weather screen is checked on its call-to-action text instead of the advertiser
            // text.
            if (c == AlarmActivityWeather.class)
                assertEquals("banner", "Install " + UNIT, text(ad, R.id.cta));
            else
                assertEquals(name, "Advertiser " + UNIT, text(ad, R.id.ad_notification_view));

            // the alarm is sounding: a click on the ad stops it
            AlarmUtil.vibrate_play(a);
            // The weather screen signals the stop by nulling its mediaPlayer field rather than by
            // the vibrator, so it gets a player to clear.
            MediaPlayer player = new MediaPlayer();
            if (a instanceof AlarmActivityWeather)
                ((AlarmActivityWeather) a).mediaPlayer = player;
            // Vibration must be on before the click, so the later check shows that the click
            // stopped it.
            assertTrue(shadowOf(vibrator).isVibrating());
            ad.getHeadlineView().performClick();
            Host.idle();
            if (a instanceof AlarmActivityWeather)
                assertNull(name, ((AlarmActivityWeather) a).mediaPlayer);
            else
                assertFalse(name, shadowOf(vibrator).isVibrating());
            // Resets the shared vibrator; the weather screen leaves it running, and the next
            // screen must start quiet.
            vibrator.cancel();

            ac.pause().stop().destroy();
            Host.idle();
            // Destroying the screen must leave the ad container empty.
            assertEquals(name, 0, adBox(a).getChildCount());
        }
        // Logs arrive asynchronously; this waits up to 5000 ms for three entries per screen (27
        // for the 9 screens).
        assertTrue(Host.await(() -> {
            try {
                return adLogs().size() >= 3 * screens.size();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        List<String> logs = adLogs();
        // Each of the values 100, 101 and 102 must be logged exactly once per screen with UNIT as
        // ids.
        for (int value : new int[] {100, 101, 102})
            assertEquals(logs.toString(), screens.size(), count(logs, UNIT + " " + value));
    }

    @Test
    public void adDisplayOffLoadsWithoutShowingAndDebugUsesTheTestUnit() throws Exception {
        // Debug is on but g_natived_view_ad is unset: the ad loads and is logged, yet nothing is
        // shown and c_icon_view stays visible.
        host.call("TimeMango", "setInfo", "g_ad_debug", "true");
        Activity a = start(AlarmActivity0.class).get();
        assertEquals(0, adBox(a).getChildCount());
        assertEquals(View.VISIBLE, ((AlarmActivity0) a).c_icon_view.getVisibility());
        assertTrue(Host.await(() -> AppServer.records("log/CAD/run").size() >= 1, 5000));
        // Waits 200 ms after the first record so that any extra entry would arrive and break the
        // exact one-entry comparison.
        Thread.sleep(200);
        assertEquals(Arrays.asList(TEST_UNIT + " 100"), adLogs());
    }

    @Test
    public void alarmActivity2LoadsAndShowsItsOwnAdRotatingTheUnits() throws Exception {
        // One normal group (id 3) with time item 7, stored under AlarmUtil.alarm_save_id;
        // call_alarm_view is passed the note, the item id and the group id as strings.
        String alarms = "{\"alarm_datas\":[{\"id\":3,\"category\":\"normal\",\"times\":[{\"id\":7,\"type\":0,"
                + "\"lang_nat\":\"ko_KR\",\"voice_code\":\"Seoyeon\",\"volume\":\"0.5\","
                + "\"ment_data\":{\"ko_KR_Seoyeon\":{\"alarm_note\":\"Wake up\",\"sound\":\"silent\"}}}]}]}";
        host.call("TimeMango", "setInfo", AlarmUtil.alarm_save_id, alarms);
        // The two passes expect AD_UNIT_ID_1 and then AD_UNIT_ID_2, so consecutive shows of
        // AlarmActivity2 take the units in turn.
        for (String unit : new String[] {"ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2"}) {
            Host.Calls call = host.call("TimeMango", "call_alarm_view", "Wake up", "7", "3");
            // The plugin must answer OK before its started intent is used.
            assertEquals(PluginResult.Status.OK.ordinal(), call.last().getStatus());
            Intent in = shadowOf(app).getNextStartedActivity();
            Activity a = Robolectric.buildActivity(AlarmActivity2.class, in).setup().get();
            Host.idle();
            assertEquals("Headline " + unit, text(shownAd(a), R.id.ad_primary));
        }
    }
}
