package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Shared fixture of the alarm tests: the app started by Host, the page's settings (alarm_data9,
 * time_table, user_data, language ko_KR, voice_code Seoyeon) and a wall clock set through the
 * default time zone, since the alarm code reads the time from java.util.Date.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AlarmsBaseTest {
    Host host;
    Application app;
    ShadowAlarmManager am;
    final List<DataSource> played = new ArrayList<>();
    private TimeZone zone;

    @Before
    public void setUpApp() throws Exception {
        zone = TimeZone.getDefault();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        // a device always has this sticky broadcast; startCall reads the battery level from it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AlarmUtil.writeSetting(app, "ko_KR", "language");
        AlarmUtil.writeSetting(app, "Seoyeon", "voice_code");
        AlarmUtil.writeSetting(app, "{\"options\":{\"alarm_speaker\":true}}", "user_data");
        clock(7, 30);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sets the wall clock to h:m by choosing the default time zone. The seconds stay the real ones,
     * so in the last seconds of a minute it first lets the minute turn (a wall-clock race, not a timeout).
     */
    static void clock(int h, int m) throws InterruptedException {
        long s = System.currentTimeMillis() % 60000;
        if (s > 57000)
            Thread.sleep(60100 - s);
        long utcMin = System.currentTimeMillis() / 60000 % 1440;
        long off = ((h * 60 + m - utcMin) % 1440 + 1440) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", off / 60, off % 60)));
    }

    void unzipVoice() throws Exception {
        host.call("TimeMango", "checkBaseVoice", "voice_ko_kr.zip");
    }

    static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A time item of group p as the page stores it, with kv overriding the defaults. */
    static JSONObject item(int id, int p, int type, Object... kv) throws Exception {
        JSONObject o = obj("id", id, "p_id", p, "type", type, "isOn", true, "idAlarm", "GF100", "volume", "0.5",
                "volume_flag", 1, "vibrate", 0, "lang_nat", "ko_KR", "voice_code", "Seoyeon", "title", "물",
                "ment_data", obj("ko_KR_Seoyeon", obj("title", "물")), "start_time_value", 0, "end_time_value", 0,
                "time_value", 30, "time", obj("hour", 7, "minute", 30));
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A group (version 1.2, rings every weekday) holding the items. */
    static JSONObject group(int id, String category, JSONObject... items) throws Exception {
        return obj("id", id, "category", category, "running_state", 0, "version", "1.2",
                "days", new JSONArray("[1,1,1,1,1,1,1]"), "week_type", 1, "week_rest", 0,
                "ring_list", new JSONObject(), "no_ring_list", new JSONObject(), "belongings", new JSONArray(),
                "times", new JSONArray(items));
    }

    void save(JSONObject... groups) throws Exception {
        AlarmUtil.writeSetting(app, obj("alarm_datas", new JSONArray(groups)).toString(), "alarm_data9");
    }

    static JSONObject row(String type, int p, int t, Object... kv) throws Exception {
        JSONObject o = obj("type", type, "p_id", p, "t_id", t);
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Writes a time table with the rows at h:m. */
    void table(int h, int m, JSONObject... rows) throws Exception {
        AlarmUtil.writeSetting(app, obj("time_table", obj("" + h, obj("" + m, new JSONArray(rows)))).toString(), "time_table");
    }

    JSONObject stored(String key) throws Exception {
        return new JSONObject(AlarmUtil.readSetting(app, key));
    }

    /** Sends a wakeup batch and waits for setAlarms' answer. */
    Host.Calls wakeup(JSONObject... alarms) throws Exception {
        Host.Calls c = host.call("TimeMango", "wakeup", obj("alarms", new JSONArray(alarms)));
        assertNotNull(c.await(2, 5000));
        return c;
    }

    static JSONObject enter(int h, int m) throws Exception {
        return obj("type", "enter", "hour", h, "minute", m);
    }

    ShadowAlarmManager.ScheduledAlarm scheduled(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id)
                return a;
        return null;
    }

    /** Fires the alarm scheduled under id through the shadow AlarmManager; answers the screen it started. */
    Intent fire(int id) {
        ShadowAlarmManager.ScheduledAlarm a = scheduled(id);
        assertNotNull("no alarm " + id, a);
        am.fireAlarm(a);
        Host.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Sends the PendingIntent the code set again (late firings). */
    Intent send(PendingIntent pi) throws Exception {
        pi.send();
        Host.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    static void assertScreen(Intent in, Class<?> cls, Object... extras) {
        assertNotNull("no screen started, expected " + cls.getSimpleName(), in);
        assertEquals(cls.getName(), in.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2)
            assertEquals(extras[i].toString(), extras[i + 1], in.getExtras().get((String) extras[i]));
    }

    static int minuteId(int h, int m) {
        return 3000 + h * 60 + m;
    }
}
