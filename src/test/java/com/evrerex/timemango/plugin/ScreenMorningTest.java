/*
 * Drives AlarmActivity0 and NormalAlarm through Robolectric. Each test writes alarm groups with
 * writeAlarms and opens a screen, either through the page's plugin call or with the extras of a
 * dispatched alarm. It then advances the main looper with run and checks the visible buttons, the
 * played media sources, the GPS by_touch codes, the stored snooze count and the alarm stream
 * volume. In these tests a started screen reports 9, a snooze or snooze-close tap reports 1, and a
 * timeout task that fires reports 0.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** AlarmActivity0 (morning alarm with snooze buttons) and NormalAlarm: open, ring, end; snooze and timeouts. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMorningTest extends ScreenTest {

    /**
     * Builds the snooze_data object an item carries. In these tests a count above max (4 against
     * 3) hides the snooze buttons, and a close resets count to -1.
     */
    static JSONObject snooze(int min, int max, int count) throws Exception {
        return new JSONObject().put("sz_minute", min).put("max", max).put("count", count);
    }

    @Test
    public void alarm0OpensRingsAndEndsOnClose() throws Exception {
        writeAlarms(group(1, "mornning", item(101, 2, 7, 0).put("bgm_data", bgm())));
        // Opens the screen as the page does: the time id 101 and group id 1 go in as strings, and
        // the app starts AlarmActivity0, which started then picks up.
        host.call("TimeMango", "call_alarm_view0", "101", "1");
        AlarmActivity0 a = open(started(AlarmActivity0.class));
        assertEquals(View.VISIBLE, view(a, "icon_image").getVisibility());
        // One second of looper time is needed before anything is recorded. The signature is then
        // the first source, recorded by its asset file descriptor offset, and the bgm file
        // follows.
        run(1000);
        assertTrue(played.get(0).equals(asset("time_mango.mp3")));
        assertTrue(playedAny("/Alarms/bgm/b1.mp3"));
        assertTrue(awaitGps(101, "9"));
        // weather requested after the GPS report (air too for ko_KR)
        assertTrue(Host.await(() -> Weather.bReadWeather && Weather.bReadAir, 5000));
        assertEquals(View.VISIBLE, view(a, "normal_btns").getVisibility());
        // Closing must finish the screen and hand control back to MainActivity.
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void alarm0SnoozeKeepsTheSnoozeAndRestoresVolume() throws Exception {
        JSONObject it = item(101, 2, 7, 0).put("bgm_data", bgm()).put("snooze_data", snooze(5, 3, 1));
        // The ko_KR_Seoyeon entry matches the item's lang_nat and voice_code. Its <br> must show
        // in icon_txt as a CRLF.
        it.getJSONObject("ment_data").getJSONObject("ko_KR_Seoyeon").put("alarm_note", "note<br>101");
        writeAlarms(group(1, "mornning", it));
        set("g_natived_view_ad", "true");
        // A low stream volume before opening shows that the screen changes the volume and later
        // restores exactly 2 after the snooze.
        setAlarmVolume(2);
        // dispatched supplies p_id 1 and t_id 101, the extras an alarm firing puts on a screen.
        AlarmActivity0 a = open(dispatched(AlarmActivity0.class, 1, 101));
        assertEquals("note\r\n101", ((TextView) view(a, "icon_txt")).getText().toString());
        assertNotEquals(2, alarmVolume());
        run(1000);
        assertEquals(View.VISIBLE, view(a, "snooze_btns").getVisibility());
        touch(view(a, "snooze_left_btn"));
        assertTrue(a.isFinishing());
        assertEquals(2, alarmVolume());
        assertTrue(awaitGps(101, "1"));
        // A snooze keeps count at 1 under max 3, unlike a close, which sets it to -1.
        assertEquals(1, AlarmUtil.getTimeItemData(app, 101).getJSONObject("snooze_data").getInt("count"));
    }

    @Test
    public void alarm0SnoozeButtonOnlyWhileCountWithinMax() throws Exception {
        // Item 101 is over its limit (count 4, max 3), and item 201 is within it but in the normal
        // category. Both must show only normal_btns.
        writeAlarms(group(1, "mornning", item(101, 2, 7, 0).put("bgm_data", bgm()).put("snooze_data", snooze(5, 3, 4))),
                group(2, "normal", item(201, 2, 7, 0).put("bgm_data", bgm()).put("snooze_data", snooze(5, 3, 1))));
        AlarmActivity0 otherCategory = open(dispatched(AlarmActivity0.class, 2, 201));
        run(1000);
        assertEquals(View.VISIBLE, view(otherCategory, "normal_btns").getVisibility());
        otherCategory.stop_alarm();
        AlarmActivity0 over = open(dispatched(AlarmActivity0.class, 1, 101));
        run(1000);
        assertEquals(View.VISIBLE, view(over, "normal_btns").getVisibility());
        // closing clears the snooze (count -1)
        touch(view(over, "close_btn"));
        assertEquals(-1, AlarmUtil.getTimeItemData(app, 101).getJSONObject("snooze_data").getInt("count"));
    }

    @Test
    public void alarm0TimeoutsByType() throws Exception {
        writeAlarms(group(1, "mornning", item(101, 0, 7, 0).put("time_value", 15), item(102, 0, 7, 0).put("time_value", 4),
                item(103, 2, 7, 0), item(104, 2, 7, 0).put("bgm_data", bgm()), item(105, 2, 7, 0).put("volume_flag", 0)));
        // Expected timeouts, item by item: type 0 with time_value 15 is capped at 10 minutes, type
        // 0 with 4 keeps 4, type 2 without bgm gets 3, with bgm gets 10, and with volume_flag 0
        // gets 5.
        long[] want = {10, 4, 3, 10, 5};
        for (int i = 0; i < want.length; i++) {
            AlarmActivity0 a = open(dispatched(AlarmActivity0.class, 1, 101 + i));
            run(1000);
            // assertMinutes allows five seconds on either side of the expected minutes, measured
            // from the task's scheduled execution time.
            assertMinutes(want[i], a.myRunnable);
            if (i == 0) {
                // Running the timeout task directly, instead of waiting ten minutes of looper
                // time, must finish the screen. The other screens are stopped by hand.
                a.myRunnable.run();
                assertTrue(a.isFinishing());
            } else a.stop_alarm();
        }
    }

    @Test
    public void alarm0WithoutBgmShowsItsButtonsAlsoAfterARadioAlarm() throws Exception {
        // The radio URL serves as a marker. Once the screen is renewed with an alarm that has no
        // bgm_data, no played source may contain it.
        JSONObject radio = new JSONObject().put("type", "radio").put("url", "http://127.0.0.1:9/none").put("name", "r").put("channel_id", "c");
        writeAlarms(group(1, "mornning", item(101, 2, 7, 0), item(102, 2, 7, 0).put("bgm_data", radio)));
        AlarmActivity0 a = open(dispatched(AlarmActivity0.class, 1, 101));
        run(1000);
        assertEquals(View.VISIBLE, view(a, "normal_btns").getVisibility());
        // renew delivers a new intent to the same instance, as a singleTop restart does, so the
        // radio alarm's state stays in that instance unless the screen resets it.
        renew(a, dispatched(AlarmActivity0.class, 1, 102));
        run(1000);
        // the next alarm has no bgm_data: nothing of the radio alarm is left to play
        played.clear();
        renew(a, dispatched(AlarmActivity0.class, 1, 101));
        run(1000);
        assertFalse(playedAny("127.0.0.1:9"));
        // Item 101 has no bgm, so its timeout must be the 3 minutes of the no-bgm case.
        assertMinutes(3, a.myRunnable);
    }

    @Test
    public void normalAlarmSpeaksUntilClosedThenClearsSnooze() throws Exception {
        writeAlarms(group(3, "normal", item(301, 2, 7, 0).put("snooze_data", snooze(5, 3, 1))));
        setAlarmVolume(2);
        NormalAlarm a = open(dispatched(NormalAlarm.class, 3, 301));
        assertNotEquals(2, alarmVolume());
        assertTrue(awaitGps(301, "9"));
        // Four seconds let the spoken sequence reach the time voice files of the selected language
        // and voice.
        run(4000);
        assertTrue(playedAny("Documents/voice/ko_KR/Seoyeon/time/"));
        assertEquals(View.VISIBLE, view(a, "snooze_btns").getVisibility());
        // snooze_close_btn must restore volume 2, open MainActivity, report by_touch 1 and set
        // count to -1.
        touch(view(a, "snooze_close_btn"));
        assertTrue(a.isFinishing());
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
        assertTrue(awaitGps(301, "1"));
        assertEquals(-1, AlarmUtil.getTimeItemData(app, 301).getJSONObject("snooze_data").getInt("count"));
    }

    @Test
    public void normalAlarmSnoozeAndTimeouts() throws Exception {
        writeAlarms(group(3, "normal", item(301, 2, 7, 0).put("snooze_data", snooze(5, 3, 1))),
                group(4, "base", item(401, 2, 7, 0).put("bgm_data", bgm())).put("title", "t"));
        NormalAlarm a = open(dispatched(NormalAlarm.class, 3, 301));
        run(500);
        // A normal item without bgm times out after 30 minutes; a base item with bgm times out
        // after 10.
        assertMinutes(30, a.myRunnable);
        touch(view(a, "snooze_left_btn"));
        assertTrue(a.isFinishing());
        assertEquals(1, AlarmUtil.getTimeItemData(app, 301).getJSONObject("snooze_data").getInt("count"));

        NormalAlarm b = open(dispatched(NormalAlarm.class, 4, 401));
        run(500);
        assertTrue(playedAny("/Alarms/bgm/b1.mp3"));
        assertMinutes(10, b.myRunnable);
        // Firing the base timeout by hand finishes the screen and reports by_touch 0.
        b.myRunnable.run();
        assertTrue(b.isFinishing());
        assertTrue(awaitGps(401, "0"));
    }

    @Test
    public void normalAlarmBaseWithoutBgmShowsButtonsAndANewAlarmEndsTheOldTimers() throws Exception {
        writeAlarms(group(4, "base", item(401, 2, 7, 0).put("bgm_data", bgm()), item(402, 2, 7, 0)).put("title", "t"));
        NormalAlarm a = open(dispatched(NormalAlarm.class, 4, 402));
        run(500);
        assertEquals(View.VISIBLE, view(a, "normal_btns").getVisibility());
        // Both timers of the first alarm are captured before renew. java.util.Timer throws
        // IllegalStateException on schedule once it is cancelled, so the loop proves the new alarm
        // cancelled them.
        java.util.Timer clock = a.time_timer, timeout = a.type_0_handler;
        renew(a, dispatched(NormalAlarm.class, 4, 401));
        run(500);
        assertTrue(playedAny("/Alarms/bgm/b1.mp3"));
        for (java.util.Timer t : new java.util.Timer[] {clock, timeout})
            assertThrows(IllegalStateException.class, () -> t.schedule(new java.util.TimerTask() {
                public void run() {}
            }, 1));
    }

    @Test
    public void everyScreenClosesWhenItsAlarmIsGone() throws Exception {
        writeAlarms(group(1, "mornning", item(101, 2, 7, 0)));
        // p_id 9 and t_id 999 match no stored alarm, so every listed screen must already be
        // finishing when setup returns.
        for (Class<?> c : new Class<?>[] {AlarmActivity0.class, AlarmActivity1.class, AlarmActivity5.class, AlarmActivity6.class,
                AlarmActivityNews.class, AlarmActivityRadio.class, AlarmActivityStock.class, AlarmActivityWeather.class, NormalAlarm.class})
            assertTrue(c.getSimpleName(), open(dispatched(c, 9, 999)).isFinishing());
    }
}
