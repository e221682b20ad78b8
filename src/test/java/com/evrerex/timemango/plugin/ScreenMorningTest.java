package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.evsatix.timemango2.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AlarmActivity0 (the morning alarm with snooze buttons) and NormalAlarm. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMorningTest extends ScreenTest {

    @Test
    public void alarm0OpensRingsAndEndsOnClose() throws Exception {
        writeAlarms(group(1, "mornning", item(101, 2, 7, 0)
                .put("bgm_data", new JSONObject().put("id", "b1").put("sound", "b1.mp3").put("name", "n").put("artist", "a"))));
        setAlarmVolume(2);
        host.call("TimeMango", "call_alarm_view0", "101", "1");
        AlarmActivity0 a = open(started(AlarmActivity0.class));
        run(2000);
        System.out.println("PLAYED " + played + asset("time_mango.mp3") + asset("loading.mp3"));
        assertTrue(awaitGps(101, "9"));
        assertEquals(View.VISIBLE, view(a, "normal_btns").getVisibility());
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(startedAny(MainActivity.class));
    }
}
