package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared set-up of the alarm screen tests: the app server stand-in, the host with the page's
 * settings written through setInfo, the base voice unzipped, every media source playable (each
 * source is recorded), a Seoul location fix and the fine location permission.
 */
public abstract class ScreenTest {
    static final String PKG = "com.evsatix.timemango2";
    AppServer server;
    Host host;
    Application app;
    /** Data sources the screens handed to MediaPlayer, in order. */
    final List<String> played = new ArrayList<>();

    @Before
    public void setUpScreen() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            synchronized (played) { played.add(source(ds)); }
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        // a player used in a state a real one refuses throws as the real one does
        ShadowMediaPlayer.setCreateListener((mp, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        AppServer.clearRecords();
        server = AppServer.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location seoul = new Location("network");
        seoul.setLatitude(37.5665);
        seoul.setLongitude(126.9780);
        shadowOf(lm).setProviderEnabled("network", true);
        shadowOf(lm).setLastKnownLocation("network", seoul);
        // process-wide state a screen of an earlier test may have left
        AlarmUtil.nCurrentVolumn = -1;
        AlarmUtil.isHeadSet = false;
        AlarmUtil.radio_Player = null;
        Weather.bReadWeather = Weather.bReadAir = false;
        NewsRead.bNewsRead = false;
        CStockRead.bStockRead = false;
        host = new Host();
        set("server_address", server.base());
        set("language", "ko_KR");
        set("voice_code", "Seoyeon");
        set("user_data", new JSONObject().put("idPlayerData", 7)
                .put("options", new JSONObject().put("alarm_speaker", true)).toString());
        set("time_table", "{\"time_table\":{}}");
        host.call("TimeMango", "checkBaseVoice", "voice_ko_kr.zip");
        shadowOf(app).clearNextStartedActivities();
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDownScreen() {
        for (ActivityController<?> c : opened) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        if (server != null) server.stop();
    }

    void set(String key, String value) throws Exception {
        host.call("TimeMango", "setInfo", key, value);
    }

    /** One alarm group (p_id) holding the given time items. */
    static JSONObject group(int id, String category, JSONObject... times) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject t : times) a.put(t.put("p_id", id));
        return new JSONObject().put("id", id).put("category", category).put("idMangoData", 55).put("times", a);
    }

    /** A time item of the shape the page stores: voice, note, icon, volume, time, offsets. */
    static JSONObject item(int id, int type, int hour, int minute) throws Exception {
        JSONObject ment = new JSONObject().put("alarm_note", "note " + id).put("title", "title " + id).put("sound", "ment/GF003_0.mp3")
                .put("lang_nat", "ko_KR").put("voice_code", "Seoyeon");
        return new JSONObject().put("id", id).put("type", type).put("isOn", true).put("idAlarm", "GF003")
                .put("lang_nat", "ko_KR").put("voice_code", "Seoyeon")
                .put("ment_data", new JSONObject().put("ko_KR_Seoyeon", ment))
                .put("time", new JSONObject().put("hour", hour).put("minute", minute))
                .put("time_value", 0).put("start_time_value", 0).put("end_time_value", 0)
                .put("icon", "alarm.png").put("volume", "0.8").put("vibrate", 1).put("volume_flag", 1);
    }

    void writeAlarms(JSONObject... groups) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject g : groups) a.put(g);
        set("alarm_data9", new JSONObject().put("alarm_datas", a).toString());
    }

    /** The activity the app asked to start last, checked for its class. */
    Intent started(Class<?> cls) {
        Intent in = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return in;
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent in) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(in.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, in).setup();
        opened.add(c);
        return c.get();
    }

    /** Hands a shown screen a new alarm, as a second start of its singleTop activity does. */
    void renew(Activity a, Intent in) {
        for (ActivityController<?> c : opened) if (c.get() == a) c.pause().newIntent(in).resume();
    }

    /** Runs the main looper's clock forward in steps (media completions, delays), letting threads go on. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(2);
        }
    }

    static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
    }

    /** The extras CallAlarmActive puts on a dispatched screen. */
    static Intent dispatched(Class<?> cls, int pId, int tId) {
        return new Intent().setClassName(PKG, cls.getName()).putExtra("p_id", pId).putExtra("t_id", tId)
                .putExtra("preview", 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Milliseconds until a scheduled one-shot timer task runs. */
    static long delay(java.util.TimerTask t) {
        return t.scheduledExecutionTime() - System.currentTimeMillis();
    }

    static void assertMinutes(long minutes, java.util.TimerTask t) {
        long d = delay(t);
        assertTrue("timeout " + d + " ms, expected " + minutes + " min", Math.abs(d - minutes * 60000) < 5000);
    }

    static JSONObject bgm() throws Exception {
        return new JSONObject().put("id", "b1").put("sound", "b1.mp3").put("name", "n").put("artist", "a");
    }

    static View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", PKG));
    }

    /** GPS reports the screen sent for t_id, as by_touch codes. */
    static List<String> gps(int tId) {
        List<String> codes = new ArrayList<>();
        for (Map<String, String> r : AppServer.records("CGPS/gps"))
            if (String.valueOf(tId).equals(r.get("t_id"))) codes.add(r.get("by_touch"));
        return codes;
    }

    static boolean awaitGps(int tId, String code) throws InterruptedException {
        return Host.await(() -> gps(tId).contains(code), 5000);
    }

    static String source(DataSource ds) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(ds);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The recorded name of an asset under www/sound played through its file descriptor. */
    String asset(String name) throws Exception {
        return "fd@" + app.getAssets().openFd("www/sound/" + name).getStartOffset();
    }

    boolean playedAny(String part) {
        synchronized (played) {
            for (String s : played) if (s.contains(part)) return true;
        }
        return false;
    }

    int alarmVolume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
    }

    void setAlarmVolume(int v) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, v, 0);
    }

    /** True when the app asked to start cls (drains the started list). */
    boolean startedAny(Class<?> cls) {
        Intent in;
        while ((in = shadowOf(app).getNextStartedActivity()) != null)
            if (in.getComponent() != null && cls.getName().equals(in.getComponent().getClassName())) return true;
        return false;
    }
}
