/*
 * Tests what a fired minute alarm or snooze alarm starts, through CallAlarmActive.startCall, and
 * the ring rules it checks first. ring stores a group and its 7:30 time_table rows, schedules the
 * 7:30 alarm with wakeup on the first call only, then re-sends that PendingIntent and returns the
 * started screen, or null when nothing opened. Audio checks use the played list from the base
 * fixture: spoke looks for a voice file under the unzipped ko_KR/Seoyeon folder, and playOut
 * advances the main looper five seconds so queued playback runs to its end.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Calendar;

/** What a fired minute or snooze alarm starts (CallAlarmActive.startCall), and the rules it rests on. */
public class AlarmsDispatchTest extends AlarmsBaseTest {
    /**
     * Cached per test; JUnit makes a new instance for each test, so each test schedules through
     * wakeup once and reuses the intent.
     */
    private PendingIntent pi;

    /** Stores the group and the 7:30 rows, fires the 7:30 alarm set by wakeup; answers the screen started. */
    Intent ring(JSONObject g, JSONObject... rows) throws Exception {
        save(g);
        table(7, 30, rows);
        // Later rings only rewrite the stored group and rows, so one scheduled alarm serves every
        // scenario in a test.
        if (pi == null) {
            wakeup(enter(7, 30));
            pi = scheduled(minuteId(7, 30)).operation;
        }
        return send(pi);
    }

    static JSONObject running(JSONObject g) throws Exception {
        return g.put("running_state", 1);
    }

    int runningState() throws Exception {
        return stored("alarm_data9").getJSONArray("alarm_datas").getJSONObject(0).getInt("running_state");
    }

    JSONArray rowsAt730() throws Exception {
        return stored("time_table").getJSONObject("time_table").getJSONObject("7").getJSONArray("30");
    }

    /**
     * Compares against the DataSources recorded by the media info provider, so a file counts as
     * spoken only if a player was given that exact path.
     */
    boolean spoke(String rel) {
        String dir = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/voice").toString();
        return played.contains(DataSource.toDataSource(dir + "/ko_KR/Seoyeon/" + rel));
    }

    static void playOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void alarmRowOpensTheScreenForTheItemType() throws Exception {
        // Type 200 opens the info page named by bgm_data; a type-100 item with t_o_id and
        // time_value in its row opens AlarmActivity6 with both passed on.
        assertScreen(ring(group(1, "study", item(11, 1, 200, "bgm_data", "weather")), row("alarm", 1, 11)),
                AlarmActivityWeather.class, "p_id", 1, "t_id", 11);
        assertScreen(ring(group(1, "study", item(11, 1, 100)), row("alarm", 1, 11, "t_o_id", 12, "time_value", 5)),
                AlarmActivity6.class, "p_id", 1, "t_id", 11, "t_o_id", 12, "time_value", 5);
        // Running group with a type-13 item: AlarmActivity4 receives the belongings list, volume,
        // vibrate and volume_flag as extras.
        JSONObject g = running(group(1, "study", item(11, 1, 13, "vibrate", 1)));
        g.put("belongings", new JSONArray("[{\"name\":\"umbrella\"}]"));
        assertScreen(ring(g, row("alarm", 1, 11)), AlarmActivity4.class, "p_id", 1, "t_id", 11,
                "belongings_list", "[{\"name\":\"umbrella\"}]", "volume", "0.5", "vibrate", 1, "volume_flag", 1);
        // A type-1 item in a running group opens nothing and sets running_state back to 0.
        assertNull(ring(running(group(1, "study", item(11, 1, 1))), row("alarm", 1, 11)));
        assertEquals(0, runningState());
        // idAlarm GF105 selects AlarmActivity5; the same item under GF100 opens AlarmActivity0 and
        // sets running_state to 1.
        assertScreen(ring(group(1, "study", item(11, 1, 0, "idAlarm", "GF105", "bgm_data", obj("type", "music"))), row("alarm", 1, 11)),
                AlarmActivity5.class, "p_id", 1, "t_id", 11, "preview", 0);
        assertScreen(ring(group(1, "study", item(11, 1, 0, "bgm_data", obj("type", "music"))), row("alarm", 1, 11)),
                AlarmActivity0.class, "p_id", 1, "t_id", 11, "preview", 0);
        assertEquals(1, runningState());
        // A type-3 item of a running group opens AlarmActivity1 and resets running_state to 0; in
        // a group that is not running it opens nothing.
        assertScreen(ring(running(group(1, "study", item(11, 1, 3))), row("alarm", 1, 11)), AlarmActivity1.class, "t_id", 11);
        assertEquals(0, runningState());
        // nothing opens: not running, item off, a pending start/end offset, a group not ringing today
        assertNull(ring(group(1, "study", item(11, 1, 3)), row("alarm", 1, 11)));
        assertNull(ring(group(1, "study", item(11, 1, 0, "isOn", false)), row("alarm", 1, 11)));
        assertNull(ring(group(1, "study", item(11, 1, 0, "start_time_value", 5)), row("alarm", 1, 11)));
        assertNull(ring(group(1, "study", item(11, 1, 0)).put("days", new JSONArray("[0,0,0,0,0,0,0]")), row("alarm", 1, 11)));
    }

    @Test
    public void rowPrioritiesAndOneShotSnoozeRows() throws Exception {
        JSONObject g = group(1, "study", item(11, 1, 0), item(12, 1, 0), item(13, 1, 0));
        // alarm rows win over before/hour rows; of equal rows the one stored last
        assertScreen(ring(g, row("alarm", 1, 11), row("alarm", 1, 12), row("alarm_before", 1, 13), row("alarm_hour", 1, 13)),
                AlarmActivity1.class, "t_id", 12);
        // A before_alarm row outranks alarm_hour and passes its t_o_id and time_value to
        // AlarmActivity6; an alarm_hour row alone opens nothing.
        assertScreen(ring(g, row("alarm_hour", 1, 13), row("before_alarm", 1, 12, "t_o_id", 11, "time_value", 10)),
                AlarmActivity6.class, "p_id", 1, "t_id", 12, "t_o_id", 11, "time_value", 10);
        assertNull(ring(g, row("alarm_hour", 1, 13)));
        // The alarm_snooze row is removed once it rings, while the alarm_hour row stays, leaving
        // one row at 7:30.
        assertScreen(ring(g, row("alarm_snooze", 1, 11), row("alarm_hour", 1, 13)), AlarmActivity1.class, "t_id", 11);
        assertEquals(1, rowsAt730().length());
        assertEquals("alarm_hour", rowsAt730().getJSONObject(0).getString("type"));
        // a row whose item is gone is reported to the app server
        appserver.AppServer s = appserver.AppServer.start(0);
        try {
            host.call("TimeMango", "setInfo", "server_address", s.base());
            // Item 99 is not in the group, so nothing opens and a client error naming t_id=99 is
            // posted.
            assertNull(ring(g, row("alarm_hour", 1, 99)));
            assertTrue(Host.await(() -> !appserver.AppServer.records("log/CClientError/run").isEmpty(), 5000));
            assertTrue(appserver.AppServer.records("log/CClientError/run").get(0).get("error_note").contains("t_id=99"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void nqRowsOpenTheScreenForRowAndItemType() throws Exception {
        // A snooze row for a type-0 item in a "mornning" group opens AlarmActivity0 with preview
        // 0.
        assertScreen(ring(group(1, "mornning", item(11, 1, 0)), row("snooze", 1, 11)), AlarmActivity0.class, "p_id", 1, "t_id", 11, "preview", 0);
        // In both categories a type-2 item opens AlarmActivity1 and a type-0 item opens
        // NormalAlarm.
        for (String t : new String[] {"normal", "normal_snooze"}) {
            assertScreen(ring(group(1, t, item(11, 1, 2)), row(t, 1, 11)), AlarmActivity1.class, "t_id", 11, "preview", 0);
            assertScreen(ring(group(1, t, item(11, 1, 0)), row(t, 1, 11)), NormalAlarm.class, "p_id", 1, "t_id", 11, "preview", 0);
        }
        assertScreen(ring(group(1, "normal", item(11, 1, 100)), row("normal", 1, 11, "t_o_id", 12, "time_value", 5)),
                AlarmActivity6.class, "t_o_id", 12, "time_value", 5);
        assertScreen(ring(group(1, "normal", item(11, 1, 200, "bgm_data", "air")), row("normal", 1, 11)), AlarmActivityAir.class, "t_id", 11);
        assertScreen(ring(group(1, "mornning", item(11, 1, 3)), row("mornning", 1, 11)), AlarmActivity5.class, "t_id", 11);
        assertScreen(ring(group(1, "mornning", item(11, 1, 2)), row("mornning", 1, 11)), AlarmActivity1.class, "t_id", 11);
        assertScreen(ring(group(1, "mornning", item(11, 1, 0)), row("mornning", 1, 11)), AlarmActivity0.class, "t_id", 11);
        assertNull(ring(group(1, "normal", item(11, 1, 0, "isOn", false)), row("normal", 1, 11)));
        // a normal_snooze row rings once and does not hide the minute's alarm row
        assertScreen(ring(group(1, "normal", item(11, 1, 0)), row("normal_snooze", 1, 11), row("alarm", 1, 11)), NormalAlarm.class, "t_id", 11);
        assertScreen(shadowOf(app).getNextStartedActivity(), AlarmActivity1.class, "t_id", 11);
        assertEquals("alarm", rowsAt730().getJSONObject(0).getString("type"));
        assertEquals(1, rowsAt730().length());

    }

    @Test
    public void infoPagesOpenByName() throws Exception {
        Object[] pages = {"time", AlarmActivityTime.class, "stock", AlarmActivityStock.class, "weather", AlarmActivityWeather.class,
                "air", AlarmActivityAir.class, "radio", AlarmActivityRadio.class};
        for (int i = 0; i < pages.length; i += 2)
            assertScreen(ring(group(1, "study", item(11, 1, 200, "bgm_data", pages[i])), row("alarm", 1, 11)), (Class<?>) pages[i + 1], "p_id", 1, "t_id", 11);
        // The name match ignores case for "HEADLINE", and an unknown name such as "nothing" opens
        // no screen.
        assertScreen(ring(group(1, "study", item(11, 1, 200, "bgm_data", "HEADLINE")), row("alarm", 1, 11)), AlarmActivityNews.class, "t_id", 11);
        assertNull(ring(group(1, "study", item(11, 1, 200, "bgm_data", "nothing")), row("alarm", 1, 11)));
        // reserved groups open the page named by the item whatever its type
        assertScreen(ring(group(1, "reserved", item(11, 1, 0, "bgm_data", "stock")), row("alarm", 1, 11)), AlarmActivityStock.class, "t_id", 11);
    }

    @Test
    public void alarmBeforeSpeaksAndPostsTheOneMinuteNotification() throws Exception {
        unzipVoice();
        JSONObject g = group(1, "study", item(11, 1, 2), item(12, 1, 3, "time", obj("hour", 8, "minute", 15)));
        // Minutes from now to item 12 at 8:15; with the clock at 7:30 this is 45, and it ends the
        // notification text.
        int left = 8 * 60 + 15 - (7 * 60 + Calendar.getInstance().get(Calendar.MINUTE));
        assertNull(ring(g, row("alarm_before", 1, 11)));
        // isBeforeMinute reports true while the warning speaks and false once playOut has let it
        // finish.
        assertEquals("true", host.call("TimeMango", "isBeforeMinute").last().getMessage());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The warning notification uses id 10, and tapping it opens MainActivity.
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals("물 알람이 1분 후에 울립니다" + left + "분 후에 알람이 울립니다", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(com.evsatix.timemango2.MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        playOut();
        assertTrue(spoke("str/str_200_0002.mp3"));
        assertTrue(spoke("str/str_200_0003.mp3"));
        assertEquals("false", host.call("TimeMango", "isBeforeMinute").last().getMessage());
        // with a start/end offset pending only the snooze variant speaks
        played.clear();
        nm.cancelAll();
        // With an end offset pending, plain alarm_before posts nothing while alarm_before_snooze
        // speaks and posts; both rows are removed afterwards.
        assertNull(ring(group(1, "study", item(11, 1, 2, "end_time_value", 5)), row("alarm_before", 1, 11)));
        assertNull(shadowOf(nm).getNotification(10));
        assertNull(ring(group(1, "study", item(11, 1, 2, "end_time_value", 5)), row("alarm_before_snooze", 1, 11)));
        assertNotNull(shadowOf(nm).getNotification(10));
        assertEquals(0, rowsAt730().length());
    }

    @Test
    public void reservedTimeItemSpeaksTheTimeWithoutAScreen() throws Exception {
        unzipVoice();
        // A reserved "time" item with vibrate 1 opens nothing but vibrates during the speech;
        // after playOut the vibration has stopped.
        assertNull(ring(group(1, "reserved", item(11, 1, 0, "bgm_data", "time", "vibrate", 1)), row("alarm", 1, 11)));
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        playOut();
        int m = Calendar.getInstance().get(Calendar.MINUTE);
        assertTrue(spoke("time/am.mp3"));
        assertTrue(spoke("time/am_7_h.mp3"));
        // The minute may turn between firing and this check, so either minute file is accepted.
        assertTrue(spoke("time/" + m + "m.mp3") || spoke("time/" + (m - 1) + "m.mp3"));
        assertTrue(spoke("str/str_900_018.mp3"));
        assertFalse(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void alarmEndSpeaksTheTimeThenDispatchesTheMinuteAndTellsThePage() throws Exception {
        unzipVoice();
        // The alarm_end row (item 21, GF300) speaks the time first; only after playback is the
        // minute's alarm row dispatched and onEndMango() run on the page.
        JSONObject[] rows = {row("alarm", 1, 11), row("alarm_end", 1, 21)};
        assertNull(ring(group(1, "study", item(11, 1, 0), item(21, 1, 2, "idAlarm", "GF300")), rows));
        playOut();
        assertTrue(spoke("time/am.mp3"));
        assertTrue(spoke("str/str_900_013.mp3"));
        assertScreen(shadowOf(app).getNextStartedActivity(), AlarmActivity1.class, "t_id", 11);
        assertEquals("onEndMango();", host.lastJs());
        // with its volume off nothing is spoken: the minute is dispatched at once
        played.clear();
        // volume_flag 0 skips the speech, so the alarm row opens its screen during the same send.
        assertScreen(ring(group(1, "study", item(11, 1, 0), item(21, 1, 2, "volume_flag", 0)), rows), AlarmActivity1.class, "t_id", 11);
        assertTrue(played.isEmpty());
        // noon is spoken as pm 12
        clock(12, 15);
        save(group(1, "study", item(11, 1, 0), item(21, 1, 2, "idAlarm", "GF300")));
        table(12, 15, rows);
        wakeup(enter(12, 15));
        send(scheduled(minuteId(12, 15)).operation);
        playOut();
        assertTrue(spoke("time/pm.mp3"));
        assertTrue(spoke("time/pm_12_h.mp3"));
    }

    @Test
    public void snoozesArmedAtFiringOpenTheScreenOfTheirIdAlarm() throws Exception {
        // Triples of idAlarm, the type extra expected on the snooze intent, and the screen that
        // snooze must open.
        Object[] kinds = {"GF100", "mornning_snooze", AlarmActivity0.class, "normal", "normal_snooze", NormalAlarm.class,
                "GF200", "active1_snooze", NormalAlarm.class};
        for (int i = 0; i < kinds.length; i += 3) {
            // Clears the previous iteration's snooze so the alarm found under request code 20011
            // is this one's.
            AlarmUtil.cancelSnooze(app, 1, 11, "");
            JSONObject it = item(11, 1, 0, "idAlarm", kinds[i], "snooze_data", obj("sz_minute", 5, "max", 2, "count", 0));
            assertScreen(ring(group(1, "study", it), row("alarm", 1, 11)), AlarmActivity1.class, "t_id", 11);
            PendingIntent sz = scheduled(20011).operation;
            assertEquals(kinds[i + 1], shadowOf(sz).getSavedIntent().getStringExtra("type"));
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(scheduled(20011).triggerAtTime);
            // Seconds of the day at the trigger, e.g. 7:35:00 gives 7*3600 + 35*60 = 27300; the
            // stored snooze time_value must equal it.
            int secs = at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60;
            assertEquals(0, at.get(Calendar.SECOND));
            JSONObject snz = stored("alarm_data9").getJSONArray("alarm_datas").getJSONObject(0).getJSONArray("times").getJSONObject(0).getJSONObject("snooze_data");
            assertEquals(1, snz.getInt("count"));
            assertEquals(secs, snz.getInt("time_value"));
            // sz_minute 5 on a whole minute puts the trigger at least about four minutes ahead;
            // the 1000 ms allows for test time.
            assertTrue(at.getTimeInMillis() - System.currentTimeMillis() > 4 * 60000 - 1000);
            assertScreen(send(sz), (Class<?>) kinds[i + 2], "p_id", 1, "t_id", 11);
        }
        // count past max: the snooze fires but opens nothing
        save(group(1, "study", item(11, 1, 0, "idAlarm", "GF100", "snooze_data", obj("sz_minute", 5, "max", 2, "count", 3))));
        // count 3 is over max 2, so the snooze fires without opening a screen.
        assertNull(send(scheduled(20011).operation));
    }

    @Test
    public void minuteAlarmIsTakenOnlyInItsHourUpToTwoMinutesLate() throws Exception {
        JSONObject g = group(1, "study", item(11, 1, 0));
        // Accepted at 7:30 and at 7:32; rejected at 7:33, 7:29, 8:30 and 6:31.
        assertScreen(ring(g, row("alarm", 1, 11)), AlarmActivity1.class);
        clock(7, 32);
        assertScreen(send(pi), AlarmActivity1.class);
        for (int[] t : new int[][] {{7, 33}, {7, 29}, {8, 30}, {6, 31}}) {
            clock(t[0], t[1]);
            assertNull(t[0] + ":" + t[1], send(pi));
        }
    }

    @Test
    public void ringChecksFollowWeekdaysListsHolidaysAndWeekOfMonth() throws Exception {
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, and ring_list keys use them as they are, while the holiday
        // file below adds 1; wd 0 means Sunday.
        String y = "" + c.get(Calendar.YEAR), mo = "" + c.get(Calendar.MONTH), d = "" + c.get(Calendar.DAY_OF_MONTH);
        int wd = c.get(Calendar.DAY_OF_WEEK) - 1;
        JSONObject today = obj(y, obj(mo, obj(d, 1)));
        JSONArray off = new JSONArray("[0,0,0,0,0,0,0]");
        save(group(1, "study").put("days", off));
        // All days off means no ring; a ring_list entry for today overrides this, no_ring_list
        // silences even with every day on, and the "quick" category rings whatever its days.
        assertFalse(AlarmUtil.check_ring(app, 1));
        save(group(1, "study").put("days", off).put("ring_list", today));
        assertTrue(AlarmUtil.check_ring(app, 1));
        save(group(1, "study").put("no_ring_list", today));
        assertFalse(AlarmUtil.check_ring(app, 1));
        save(group(1, "quick").put("days", off));
        assertTrue(AlarmUtil.check_ring(app, 1));
        // holidays (months 1-12, yy 0 = every year) silence rest-day groups unless ring_list marks the day
        AlarmUtil.writeSetting(app, obj("list", new JSONArray().put(obj("yy", 0, "mm", c.get(Calendar.MONTH) + 1, "dd", c.get(Calendar.DAY_OF_MONTH)))).toString(), "tm_holiday.txt");
        // Today is a holiday: week_rest 1 silences the group unless ring_list marks today; without
        // week_rest the group still rings.
        save(group(1, "study").put("week_rest", 1));
        assertFalse(AlarmUtil.check_ring(app, 1));
        save(group(1, "study").put("week_rest", 1).put("ring_list", today));
        assertTrue(AlarmUtil.check_ring(app, 1));
        save(group(1, "study"));
        assertTrue(AlarmUtil.check_ring(app, 1));
        // week_type 4: every month's day, or the dated list
        save(group(1, "study").put("week_type", 4).put("ring_list", obj("every", obj(d, 1))));
        // A week_type 4 group rings only on a day listed under "every" or by date; with no list it
        // stays silent.
        assertTrue(AlarmUtil.check_ring(app, 1));
        save(group(1, "study").put("week_type", 4));
        assertFalse(AlarmUtil.check_ring(app, 1));
        // week_type 5: weekday of the week of month, silenced on a rest-day holiday
        JSONArray week = new JSONArray("[0,0,0,0,0,0,0]").put(wd, 1);
        // Keyed by today's week of the month, with today's weekday marked in the week array.
        JSONObject wom = obj("every", obj("" + c.get(Calendar.WEEK_OF_MONTH), obj("week", week)));
        save(group(1, "study").put("week_type", 5).put("repeat_week_of_month", wom));
        assertTrue(AlarmUtil.check_ring(app, 1));
        save(group(1, "study").put("week_type", 5).put("repeat_week_of_month", wom).put("week_rest", 1));
        assertFalse(AlarmUtil.check_ring(app, 1));
        // Empties the holiday file so the old-format checks below run on an ordinary day.
        AlarmUtil.writeSetting(app, "", "tm_holiday.txt");
        // the old format: days, overridden by repeat_week "every" (10 rings, -10 silences)
        JSONObject old = group(1, "study").put("repeat_week_order", new JSONObject());
        // With no version the old rules apply: "days" decides, and a repeat_week "every" entry for
        // today overrides it.
        old.remove("version");
        save(old);
        assertTrue(AlarmUtil.check_ring(app, 1));
        save(old.put("repeat_week", obj("every", new JSONArray("[0,0,0,0,0,0,0]").put(wd, -10))));
        assertFalse(AlarmUtil.check_ring(app, 1));
        save(old.put("days", off).put("repeat_week", obj("every", new JSONArray("[0,0,0,0,0,0,0]").put(wd, 10))));
        assertTrue(AlarmUtil.check_ring(app, 1));
    }
}
