/*
 * Drives the spoken alarm screens end to end under Robolectric. Each test writes alarm groups and
 * opens the screen that the plugin or the dispatcher starts. It then advances time with run and
 * checks the played sounds, the alarm volume, the timeout runnable, the codes awaitGps waits for
 * per t_id, and what closing starts.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** AlarmActivity1 (spoken alarm), AlarmActivity5 (spoken list then music) and AlarmActivity6 (before-alarm notice). */
@RunWith(RobolectricTestRunner.class)
public class ScreenActiveTest extends ScreenTest {

    @Test
    public void alarm1SpeaksTwiceThenEndsOnTouch() throws Exception {
        writeAlarms(group(11, "normal", item(111, 0, 7, 0)));
        // A volume of 2 lets the test see the volume raised while the alarm speaks and set back to
        // 2 afterward.
        setAlarmVolume(2);
        // The arguments are t_id 111 and p_id 11 as text, in that order, then 0.
        host.call("TimeMango", "call_alarm_view1", "111", "11", 0);
        AlarmActivity1 a = open(started(AlarmActivity1.class));
        assertNotEquals(2, alarmVolume());
        // On opening, the screen reports code 9 for t_id 111; after the close button it reports 1.
        assertTrue(awaitGps(111, "9"));
        run(3000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        int firstPass = played.size();
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        run(5000);
        // If the first pass played n sounds, the jingle and n-1 list clips, the second pass adds
        // n-1 more, giving 2n-1.
        assertEquals(2 * firstPass - 1, played.size());   // the list twice, the jingle once
        assertEquals(2, alarmVolume());                      // restored after the second pass
        assertMinutes(5, a.myRunnable);
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(startedAny(MainActivity.class));
        assertTrue(awaitGps(111, "1"));
    }

    @Test
    public void alarm1DelayedType3AsksToConfirmAndTimesOut() throws Exception {
        writeAlarms(group(11, "normal", item(111, 3, 7, 0).put("start_time_value", 10)));
        // A type 3 item with start_time_value 10: touching close starts ConfirmPopup with the same
        // ids instead of ending the screen.
        AlarmActivity1 a = open(dispatched(AlarmActivity1.class, 11, 111));
        run(500);
        touch(view(a, "close_btn"));
        Intent confirm = started(ConfirmPopup.class);
        assertEquals(11, confirm.getIntExtra("p_id", 0));
        assertEquals(111, confirm.getIntExtra("t_id", 0));

        writeAlarms(group(11, "normal", item(112, 0, 7, 0)));
        AlarmActivity1 b = open(dispatched(AlarmActivity1.class, 11, 112));
        run(500);
        // Running the timeout by hand ends a type 0 screen, which then reports 0.
        b.myRunnable.run();
        assertTrue(b.isFinishing());
        assertTrue(awaitGps(112, "0"));
    }

    @Test
    public void alarm5SpeaksThenPlaysMusicUntilClosed() throws Exception {
        // The <br> in alarm_note must show as a CRLF break, and bgm_data adds music after the
        // speech.
        JSONObject it = item(501, 3, 7, 0).put("idAlarm", "GF105").put("bgm_data", bgm());
        it.getJSONObject("ment_data").getJSONObject("ko_KR_Seoyeon").put("alarm_note", "note<br>501");
        writeAlarms(group(51, "mornning", it));
        set("g_natived_view_ad", "true");
        setAlarmVolume(2);
        AlarmActivity5 a = open(dispatched(AlarmActivity5.class, 51, 501));
        assertEquals("note\r\n501", ((TextView) view(a, "icon_txt")).getText().toString());
        // The clock text must start with the Korean morning or afternoon marker for the current
        // hour.
        String ampm = new Date().getHours() < 12 ? "오전" : "오후";
        assertTrue(((TextView) view(a, "cur_time")).getText().toString().startsWith(ampm));
        assertTrue(awaitGps(501, "9"));
        run(3000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        assertTrue(playedAny("/Alarms/bgm/b1.mp3"));
        assertEquals(View.VISIBLE, view(a, "close1_btn").getVisibility());
        // With music the timeout is ten minutes; the next test shows 30 without it.
        assertMinutes(10, a.myRunnable);
        // The test waits for the weather read flag before it closes the screen.
        assertTrue(Host.await(() -> Weather.bReadWeather, 5000));
        touch(view(a, "close1_btn"));
        assertTrue(a.isFinishing());
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void alarm5WithoutMusicTimesOutAfter30Minutes() throws Exception {
        writeAlarms(group(51, "mornning", item(502, 3, 7, 0)));
        AlarmActivity5 a = open(dispatched(AlarmActivity5.class, 51, 502));
        run(3000);
        assertMinutes(30, a.myRunnable);
        a.myRunnable.run();
        // Finishing after the timeout is waited for, up to 8 s, before it is asserted.
        Host.await(a::isFinishing, 8000);
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(502, "2"));
    }

    @Test
    public void alarm6AnnouncesTheComingAlarmAndEnds() throws Exception {
        // 601 is the coming alarm at 7:00 and 602, type 100 at 6:55, is the notice; t_o_id names
        // 601 and time_value 5 gives the lead, 6:55 plus 5 minutes, which the text shows as 5
        // minutes.
        writeAlarms(group(61, "normal", item(601, 2, 7, 0), item(602, 100, 6, 55)));
        Intent in = dispatched(AlarmActivity6.class, 61, 602).putExtra("t_o_id", 601).putExtra("time_value", 5);
        AlarmActivity6 a = open(in);
        assertTrue(awaitGps(602, "9"));
        run(3000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/str/str_200_0002.mp3"));
        assertTrue(((TextView) view(a, "icon_txt")).getText().toString().contains("5분"));
        // The notice times out after one minute.
        assertMinutes(1, a.myRunnable);
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(startedAny(MainActivity.class));
    }
}
