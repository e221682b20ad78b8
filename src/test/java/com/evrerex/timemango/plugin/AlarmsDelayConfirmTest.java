/*
 * Tests that drive DelayAlarm and ConfirmPopup, opened through the plugin's test_delay_alarm and
 * test_confirm calls, to their end. Each test first stores a group and time_table rows, presses a
 * button, and then reads back the stored alarm_data9 item (times) and time_table minute (rows). It
 * also checks the AlarmManager alarms scheduled under minuteId and the MainActivity start that
 * closes each screen. Several tests chain scenarios in one method, re-saving the group before each
 * new screen.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** DelayAlarm and ConfirmPopup as their callers start them, driven to their end. */
public class AlarmsDelayConfirmTest extends AlarmsBaseTest {

    /**
     * Item i of the first stored group, as the screens rewrite it.
     */
    JSONObject times(int i) throws Exception {
        return stored("alarm_data9").getJSONArray("alarm_datas").getJSONObject(0).getJSONArray("times").getJSONObject(i);
    }

    /**
     * Gives an empty array when the hour or minute key is absent, so a moved row can be checked as
     * length 0 at its old minute.
     */
    JSONArray rows(int h, int m) throws Exception {
        JSONObject t = stored("time_table").getJSONObject("time_table");
        return t.has("" + h) && t.getJSONObject("" + h).has("" + m) ? t.getJSONObject("" + h).getJSONArray("" + m) : new JSONArray();
    }

    ConfirmPopup confirm() throws Exception {
        // test_confirm opens the popup for p_id 1, t_id 1, so a test must store group 1 with item
        // 1 first.
        host.call("TimeMango", "test_confirm");
        Intent in = shadowOf(app).getNextStartedActivity();
        assertScreen(in, ConfirmPopup.class, "p_id", 1, "t_id", 1);
        return Robolectric.buildActivity(ConfirmPopup.class, in).setup().get();
    }

    void click(ConfirmPopup p, String id) {
        // Resolves the button from its resource name in the app package, then idles so the click's
        // work, including the MainActivity start, finishes before the asserts.
        p.findViewById(p.getResources().getIdentifier(id, "id", "com.evsatix.timemango2")).performClick();
        Host.idle();
    }

    @Test
    public void confirmPopupYesFoldsThePendingDelayNoResetsIt() throws Exception {
        // Item at 7:50 with start 15, end 5 and time_value 60; Yes moves it 15 minutes to 8:05 and
        // lowers time_value to 50.
        save(group(1, "study", item(1, 1, 0, "time", obj("hour", 7, "minute", 50), "start_time_value", 15, "end_time_value", 5, "time_value", 60)));
        table(7, 50, row("alarm", 1, 1));
        wakeup(enter(7, 50));
        ConfirmPopup p = confirm();
        click(p, "confirm_yes_btn");
        assertEquals(8, times(0).getJSONObject("time").getInt("hour"));
        assertEquals(5, times(0).getJSONObject("time").getInt("minute"));
        assertEquals(50, times(0).getInt("time_value"));
        assertEquals(0, times(0).getInt("start_time_value") + times(0).getInt("end_time_value"));
        // The 7:50 row moves to 8:05: the old minute loses its enter flag and the new minute gets
        // an alarm.
        assertEquals(0, rows(7, 50).length());
        assertEquals("alarm", rows(8, 5).getJSONObject(0).getString("type"));
        assertFalse(AlarmUtil.checkAlarmEnter(app, minuteId(7, 50)));
        assertNotNull(scheduled(minuteId(8, 5)));
        assertScreen(shadowOf(app).getNextStartedActivity(), MainActivity.class);
        assertTrue(p.isFinishing());

        // a delay past midnight lands on the next day's minute
        save(group(1, "study", item(1, 1, 0, "time", obj("hour", 23, "minute", 50), "start_time_value", 15)));
        // 23:50 plus 15 minutes gives hour 0, minute 5 of the next day, never hour 24.
        click(confirm(), "confirm_yes_btn");
        assertEquals(0, times(0).getJSONObject("time").getInt("hour"));
        assertEquals(5, times(0).getJSONObject("time").getInt("minute"));
        assertNotNull(scheduled(minuteId(0, 5)));

        // a pre-alarm item delayed from 0:00 loses its 23:59 warning and gets one at 0:14
        save(group(1, "study", item(1, 1, 2, "time", obj("hour", 0, "minute", 0), "start_time_value", 15)));
        // Type-2 item at 0:00 with its alarm_before row at 23:59; after the 15-minute delay to
        // 0:15, that warning row moves to 0:14.
        AlarmUtil.writeSetting(app, obj("time_table", obj("0", obj("0", new JSONArray().put(row("alarm", 1, 1))),
                "23", obj("59", new JSONArray().put(row("alarm_before", 1, 1))))).toString(), "time_table");
        click(confirm(), "confirm_yes_btn");
        assertEquals(0, rows(23, 59).length());
        assertEquals("alarm_before", rows(0, 14).getJSONObject(0).getString("type"));
        assertNotNull(scheduled(minuteId(0, 14)));

        save(group(1, "study", item(1, 1, 0, "start_time_value", 15, "end_time_value", 5)));
        // No drops both offsets and leaves the default 7:30 time unchanged.
        click(confirm(), "confirm_no_btn");
        assertEquals(0, times(0).getInt("start_time_value") + times(0).getInt("end_time_value"));
        assertEquals(30, times(0).getJSONObject("time").getInt("minute"));
        assertScreen(shadowOf(app).getNextStartedActivity(), MainActivity.class);
    }

    /** Starts DelayAlarm as test_delay_alarm does for t_id 3 of group 1 (alarm at h:m, 30 min left) and presses OK. */
    DelayAlarm delayAndConfirm(int h, int m) throws Exception {
        // Four items; only item 3 is at h:m with 30 minutes of time_value, and test_delay_alarm(1,
        // 3) opens the screen for it.
        save(group(1, "study", item(1, 1, 0), item(2, 1, 0),
                item(3, 1, 0, "time", obj("hour", h, "minute", m), "time_value", 30), item(4, 1, 0)));
        host.call("TimeMango", "test_delay_alarm", 1, 3);
        Intent in = shadowOf(app).getNextStartedActivity();
        assertScreen(in, DelayAlarm.class, "id", 3, "p_id", 1);
        DelayAlarm d = Robolectric.buildActivity(DelayAlarm.class, in).setup().get();
        // An ACTION_UP on touch_ani acts as the OK press; five seconds of main-looper time then
        // let the delayed save and navigation run.
        d.touch_ani.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return d;
    }

    @Test
    public void delayAlarmOkMovesTheAlarmBySelectedMinutesAndReportsTheEdit() throws Exception {
        unzipVoice();
        table(7, 30, row("alarm", 1, 3));
        // A local server catches the CAlarmEdit report sent after the edit.
        appserver.AppServer s = appserver.AppServer.start(0);
        try {
            host.call("TimeMango", "setInfo", "server_address", s.base());
            DelayAlarm d = delayAndConfirm(7, 30);
            // 30 minutes left: the dial runs 1, 4 .. 25 and opens on 25
            assertEquals("1분", d.mInItems[0].getText().toString());
            // The opening value 25 goes to item 3's start offset and to item 4's end offset; 7:30
            // plus 25 gives the alarm_snooze row at 7:55 and alarm_before_snooze at 7:54.
            assertEquals(25, times(2).getInt("start_time_value"));
            assertEquals(25, times(3).getInt("end_time_value"));
            assertEquals("alarm_snooze", rows(7, 55).getJSONObject(0).getString("type"));
            assertEquals(3, rows(7, 55).getJSONObject(0).getInt("t_id"));
            assertEquals("alarm_before_snooze", rows(7, 54).getJSONObject(0).getString("type"));
            assertNotNull(scheduled(minuteId(7, 55)));
            assertNotNull(scheduled(minuteId(7, 54)));
            // The edit report is sent asynchronously, so the test waits for it before reading its
            // data.
            assertTrue(Host.await(() -> !appserver.AppServer.records("CAlarmEdit/run").isEmpty(), 5000));
            assertTrue(appserver.AppServer.records("CAlarmEdit/run").get(0).get("data").contains("\"edit\":\"time_edit\""));
            assertScreen(shadowOf(app).getNextStartedActivity(), MainActivity.class);
            assertTrue(d.isFinishing());
        } finally {
            s.stop();
        }
        // past midnight the delayed minute wraps to the next day
        table(23, 50, row("alarm", 1, 3));
        // 23:50 plus 25 gives 0:15 with its warning at 0:14, and no hour key "24" is written.
        delayAndConfirm(23, 50);
        assertEquals("alarm_snooze", rows(0, 15).getJSONObject(0).getString("type"));
        assertEquals("alarm_before_snooze", rows(0, 14).getJSONObject(0).getString("type"));
        assertNotNull(scheduled(minuteId(0, 15)));
        assertFalse(stored("time_table").getJSONObject("time_table").has("24"));
    }

    @Test
    public void delayAlarmWithTwoMinutesLeftOpensWithoutADial() throws Exception {
        // Item 3 has only 2 minutes left, so max_item_count is 0 and the dial has no entries.
        save(group(1, "study", item(1, 1, 0), item(2, 1, 0), item(3, 1, 0, "time_value", 2), item(4, 1, 0)));
        host.call("TimeMango", "test_delay_alarm", 1, 3);
        org.robolectric.android.controller.ActivityController<DelayAlarm> c =
                Robolectric.buildActivity(DelayAlarm.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(0, c.get().max_item_count);
        c.destroy();
    }

    @Test
    public void headsetPlugWhileDelayScreenIsUpUpdatesTheHeadsetState() throws Exception {
        host.call("TimeMango", "test_delay_alarm", 1, 3);
        // Only create() is run; the broadcasts below must reach the screen while it is in that
        // state.
        DelayAlarm d = Robolectric.buildActivity(DelayAlarm.class, shadowOf(app).getNextStartedActivity()).create().get();
        // isHeadSet is static and shared across tests, so it is reset first; each broadcast's
        // state extra then sets it (1 true, 0 false).
        AlarmUtil.isHeadSet = false;
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.idle();
        assertTrue(AlarmUtil.isHeadSet);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
        assertFalse(AlarmUtil.isHeadSet);
        d.finish();
    }
}
