/*
 * Tests the alarm screens the page starts itself through plugin calls rather than through a
 * dispatched alarm: a view of a stored alarm, a preview built from JSON the page sends, and a
 * belongings preview. Each test calls the TimeMango action with the page's string arguments and
 * opens the activity the app asked to start. It then advances the looper with run and checks text,
 * played sources, GPS reports and whether the screen finished. Shared set-up, the played list and
 * the helpers come from ScreenTest.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the page opens itself: AlarmActivity2 (call_alarm_view), 3 (call_alarm_preview), 4 (call_belongins_preview). */
@RunWith(RobolectricTestRunner.class)
public class ScreenPreviewTest extends ScreenTest {

    @Test
    public void alarm2PlaysSignatureThenSpokenListAndEndsOnTouch() throws Exception {
        writeAlarms(group(21, "normal", item(211, 2, 7, 0)));
        // The text shown, note 211, equals the stored item's alarm_note.
        host.call("TimeMango", "call_alarm_view", "note", "211", "21");
        AlarmActivity2 a = open(started(AlarmActivity2.class));
        assertEquals("note 211", ((TextView) view(a, "final_msg")).getText().toString());
        View msg = view(a, "final_msg");
        // The layout check requires the message to be measured and placed in the lower half of
        // final_main.
        assertTrue(msg.getWidth() > 0 && msg.getTop() > view(a, "final_main").getHeight() / 2);
        assertTrue(awaitGps(211, "9"));
        // Here both by_touch 9 and 0 must be reported without any tap.
        assertTrue(awaitGps(211, "0"));
        run(3000);
        // The loading.mp3 asset must be the first source, matched by its file descriptor offset.
        assertEquals(asset("loading.mp3"), played.get(0));
        // B17: the spoken time and the alarm's sound follow the signature
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/ment/GF003_0.mp3"));
        touch(view(a, "final_main"));
        assertTrue(a.isFinishing());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void alarm2WithDelayedTimesAsksToConfirm() throws Exception {
        // A nonzero end_time_value makes the tap open ConfirmPopup for group 21 and finish the
        // screen.
        writeAlarms(group(21, "normal", item(211, 2, 7, 0).put("end_time_value", 5)));
        host.call("TimeMango", "call_alarm_view", "note", "211", "21");
        AlarmActivity2 a = open(started(AlarmActivity2.class));
        run(500);
        touch(view(a, "final_main"));
        Intent c = started(ConfirmPopup.class);
        assertEquals(21, c.getIntExtra("p_id", 0));
        assertTrue(a.isFinishing());
    }

    /**
     * Builds the JSON string call_alarm_preview receives. Hour 15 and minute 5 lead to the spoken
     * files pm_3_h and 5m and to the display 03 : 05 : 00, and sound names the voice entry played
     * after the time.
     */
    static String preview(int type, String sound) throws Exception {
        return new JSONObject().put("type", type).put("icon", "alarm.png").put("alarm_note", "preview note")
                .put("title", "t").put("bgm", "").put("sound", sound).put("volume", "0.5").put("vibate", 1)
                .put("time", new JSONObject().put("hour", 15).put("minute", 5)).toString();
    }

    @Test
    public void alarm3PreviewSpeaksItsTimeAndClosesAfter30Seconds() throws Exception {
        host.call("TimeMango", "call_alarm_preview", preview(1, "ment/GF003_0.mp3"), "0", "0");
        AlarmActivity3 a = open(started(AlarmActivity3.class));
        // The clock shows the 12-hour form, so hour 15 appears as 03.
        assertEquals("03 : 05 : 00", ((TextView) view(a, "cur_time")).getText().toString());
        run(6000);
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/pm_3_h.mp3"));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/5m.mp3"));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/ment/GF003_0.mp3"));
        assertFalse(a.isFinishing());
        // The screen is still open at 6 seconds and must have closed by 32 seconds, matching the
        // 30-second limit in the test name.
        run(26000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarm3ClosedInItsFirstSecondPlaysNothing() throws Exception {
        host.call("TimeMango", "call_alarm_preview", preview(1, "ment/GF003_0.mp3"), "0", "0");
        AlarmActivity3 a = open(started(AlarmActivity3.class));
        // A close before the first second passes must prevent every playback, so no source is
        // recorded even after three more seconds.
        touch(view(a, "close_btn"));
        run(3000);
        assertTrue(a.isFinishing());
        assertTrue(played.isEmpty());
    }

    @Test
    public void alarm3Type0WaitsForATapAndVoiceEntriesEndTheList() throws Exception {
        host.call("TimeMango", "call_alarm_preview", preview(0, "voice"), "0", "0");
        AlarmActivity3 a = open(started(AlarmActivity3.class));
        run(3000);
        assertTrue(played.isEmpty());
        touch(view(a, "close_btn"));      // first tap speaks the time, then the list ends at "voice@"
        run(3000);
        assertTrue(playedAny("time/pm_3_h.mp3"));
        assertTrue(a.isFinishing());

        // Opened directly with the data extra. With sound silent, this type 0 preview must still
        // be open at 59 seconds and closed by 61.
        AlarmActivity3 b = open(new Intent().setClassName(PKG, AlarmActivity3.class.getName())
                .putExtra("data", preview(0, "silent")));
        run(59000);
        assertFalse(b.isFinishing());
        run(2000);
        assertTrue(b.isFinishing());
    }

    @Test
    public void alarm4ReadsBelongingsThenWeatherAndEnds() throws Exception {
        writeAlarms(group(41, "normal", item(411, 13, 7, 0)));
        JSONArray list = new JSONArray().put(new JSONObject().put("icon", "alarm.png").put("name", "우산").put("sound", "umbrella.mp3"))
                .put(new JSONObject().put("icon", "weather.png").put("name", "지갑").put("sound", "wallet.mp3"));
        setAlarmVolume(2);
        // The last two arguments match item 411 and group 41, which is how the GPS reports below
        // are found.
        host.call("TimeMango", "call_belongins_preview", list.toString(), "0.8", "1", "411", "41");
        AlarmActivity4 a = open(started(AlarmActivity4.class));
        assertTrue(a.vibrate_value);
        assertTrue(awaitGps(411, "9"));
        assertTrue(Host.await(() -> Weather.bReadWeather && Weather.bReadAir, 5000));
        run(8000);
        // Expected order of sources: the time_mango asset, then the title voice, then each
        // belonging's sound under belongings/.
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(played.get(1).endsWith("/Documents/voice/ko_KR/Seoyeon/ment/GF003_0.mp3"));  // title voice
        assertTrue(playedAny("belongings/umbrella.mp3"));
        assertTrue(playedAny("belongings/wallet.mp3"));
        // Closing the list reports by_touch 1. The weather reading then plays before the screen
        // finishes, restores volume 2 and opens MainActivity.
        touch(view(a, "be_close_btn"));
        assertTrue(awaitGps(411, "1"));
        run(8000);
        assertTrue(playedAny("weather"));
        assertTrue(a.isFinishing());
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
    }
}
