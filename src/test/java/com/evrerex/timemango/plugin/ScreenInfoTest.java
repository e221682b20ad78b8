package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The info pages CallAlarmActive.call_type_200 opens: air, time, weather, news, stock, radio. */
@RunWith(RobolectricTestRunner.class)
public class ScreenInfoTest extends ScreenTest {

    /** Writes one type-200 item showing the given page and opens the screen the dispatcher starts for it. */
    <T extends android.app.Activity> T info(String page, Class<T> cls, int tId) throws Exception {
        writeAlarms(group(tId / 10, "normal", item(tId, 200, 7, 0).put("bgm_data", page)));
        new CallAlarmActive().call_type_200(app, tId / 10, tId, page);
        return open(started(cls));
    }

    @Test
    public void airShowsDustThenSpeaksTimeAndAirAndEndsOnClose() throws Exception {
        setAlarmVolume(2);
        AlarmActivityAir a = info("air", AlarmActivityAir.class, 701);
        assertTrue(awaitGps(701, "9"));                       // B19: reported with the alarm's t_id
        assertTrue(Host.await(() -> Weather.bReadAir, 5000));
        run(1000);
        assertEquals(View.VISIBLE, view(a, "RelativeLayoutWeather").getVisibility());
        run(4000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/str/str_900_018.mp3"));
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/dust_2.mp3"));     // B19: the air reading, not weather
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/u_dust_2.mp3"));
        touch(view(a, "be_close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(701, "1"));
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void timeSpeaksTheTimeOnlyAndTimesOutAfterAMinute() throws Exception {
        AlarmActivityTime a = info("time", AlarmActivityTime.class, 711);
        run(5000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/str/str_900_018.mp3"));
        assertFalse(playedAny("dust_"));
        assertFalse(a.isFinishing());
        run(56000);                                            // B19: the timeout survives the time stage
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(711, "0"));
    }
}
