/*
 * Opens each info page that call_type_200 starts for a type-200 item and checks what it plays and
 * shows, which codes it reports, how it closes or times out, and that its background threads raise
 * nothing. Items go into group t_id / 10, so 701 belongs to group 70, with the page name in
 * bgm_data. Pages that fetch data are waited on through the static read flags of Weather, NewsRead
 * and CStockRead. Sounds are matched by path fragments in the played list, and streamed ones by
 * the test server's address.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evsatix.timemango2.MainActivity;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The info pages CallAlarmActive.call_type_200 opens: air, time, weather, news, stock, radio. */
@RunWith(RobolectricTestRunner.class)
public class ScreenInfoTest extends ScreenTest {

    /** Writes one type-200 item showing the given page and opens the screen the dispatcher starts for it. */
    <T extends android.app.Activity> T info(String page, Class<T> cls, int tId) throws Exception {
        // tId / 10 gives the group, for example 701 to 70; the item is set for 7:00, and cls must
        // be the screen call_type_200 starts for that page.
        writeAlarms(group(tId / 10, "normal", item(tId, 200, 7, 0).put("bgm_data", page)));
        new CallAlarmActive().call_type_200(app, tId / 10, tId, page);
        return open(started(cls));
    }

    @Test
    public void airShowsDustThenSpeaksTimeAndAirAndEndsOnClose() throws Exception {
        setAlarmVolume(2);
        AlarmActivityAir a = info("air", AlarmActivityAir.class, 701);
        assertTrue(awaitGps(701, "9"));                       // B19: reported with the alarm's t_id
        // the screen looks for the air data on a 500 ms timer of its own
        assertTrue(Host.await(() -> view(a, "RelativeLayoutWeather").getVisibility() == View.VISIBLE, 5000));
        // Once the air box shows, four seconds of run must yield the jingle first, the time clip
        // and both dust clips.
        run(4000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/str/str_900_018.mp3"));
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/dust_2.mp3"));     // B19: the air reading, not weather
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/u_dust_2.mp3"));
        touch(view(a, "be_close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(701, "1"));
        // The volume set to 2 before opening is back at 2 after close.
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void timeSpeaksTheTimeOnlyAndTimesOutAfterAMinute() throws Exception {
        // The time page plays the time clip with no dust clip and is still open after 5 s.
        AlarmActivityTime a = info("time", AlarmActivityTime.class, 711);
        run(5000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/str/str_900_018.mp3"));
        assertFalse(playedAny("dust_"));
        assertFalse(a.isFinishing());
        run(56000);                                            // B19: the timeout survives the time stage
        // 5 s plus 56 s passes the one-minute timeout, after which the page ends and reports 0.
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(711, "0"));
    }

    /** Uncaught exceptions of background threads (the screens' clock threads) while cond is awaited. */
    static List<Throwable> threadErrorsWhile(long ms) throws InterruptedException {
        // The list is thread-safe because the handler runs on the failing threads, and the old
        // default handler is put back in finally even if waiting throws.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            // A condition that never holds makes await run the main looper for the full ms.
            Host.await(() -> false, ms);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        return errors;
    }

    @Test
    public void newsSpeaksTimeThenStreamsTheNewsAndEndsOnClose() throws Exception {
        AlarmActivityNews a = info("SPORTS", AlarmActivityNews.class, 721);
        // Page SPORTS must show its Korean section title.
        assertEquals("스포츠", ((TextView) view(a, "news_title")).getText().toString());
        assertTrue(awaitGps(721, "9"));
        // The news must be read before thread errors and playback are checked.
        assertTrue(Host.await(() -> NewsRead.bNewsRead, 5000));
        assertTrue(threadErrorsWhile(1500).isEmpty());          // B20: the clock is set on the main thread
        run(4000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        assertTrue(Host.await(() -> playedAny("http://127.0.0.1:"), 5000));   // the first news item, streamed
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(721, "1"));
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void stockWaitsForItsDataWithoutHoldingTheMainThreadThenReadsIt() throws Exception {
        AlarmActivityStock a = info("stock", AlarmActivityStock.class, 731);
        assertTrue(awaitGps(731, "9"));
        assertTrue(threadErrorsWhile(1500).isEmpty());          // B20
        long t0 = System.currentTimeMillis();
        run(4000);                                              // B21: the wait no longer blocks the looper
        // Four seconds of run must take under three seconds of wall time.
        assertTrue(System.currentTimeMillis() - t0 < 3000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        // the stock voices, fetched from S3 into the cache, play from file descriptors (offset 0)
        for (int i = 0; i < 40 && !played.contains("fd@0"); i++) {
            // Up to 40 rounds of a 500 ms run and a 100 ms sleep, until a clip plays from a
            // descriptor at offset 0.
            run(500);
            Thread.sleep(100);
        }
        assertTrue(played.contains("fd@0"));
        // The fetched first clip must sit, non-empty, in the external cache.
        assertTrue(new java.io.File(app.getExternalCacheDir(), "stock_1.mp3").length() > 0);
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(731, "1"));
        assertTrue(startedAny(MainActivity.class));
    }

    /**
     * The 60 s limit ends the test if the screen never finishes.
     */
    @Test(timeout = 60000)
    public void stockWithoutDataStillClosesAndTimesOut() throws Exception {
        set("server_address", "http://127.0.0.1:9/");            // nothing answers: no stock data
        AlarmActivityStock a = info("stock", AlarmActivityStock.class, 741);
        run(5000);
        // With no data the stock flag stays false, yet the one-minute timeout is still set and
        // close still ends the screen.
        assertFalse(CStockRead.bStockRead);
        assertMinutes(1, a.myRunnable);
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void weatherWaitsForItsDataThenSpeaksTimeWeatherAirAndEnds() throws Exception {
        setAlarmVolume(2);
        AlarmActivityWeather a = info("weather", AlarmActivityWeather.class, 751);
        assertTrue(awaitGps(751, "9"));
        // Both the weather and the air flags must be set before the speech is checked.
        assertTrue(Host.await(() -> Weather.bReadWeather && Weather.bReadAir, 5000));
        run(6000);
        assertEquals(asset("time_mango.mp3"), played.get(0));
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/w_1.mp3"));       // Seoul: sunny
        assertTrue(playedAny("/ko_KR/Seoyeon/weather/dust_2.mp3"));
        assertTrue(((TextView) view(a, "weath_icon_text_left")).getText().toString().startsWith("21"));  // Seoul 21.5 C
        touch(view(a, "be_close_btn"));
        assertTrue(a.isFinishing());
        assertTrue(awaitGps(751, "1"));
        assertEquals(2, alarmVolume());
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void weatherWithoutLocationPermissionSpeaksTheNoLocationClip() throws Exception {
        info("weather", AlarmActivityWeather.class, 752);
        assertTrue(Host.await(() -> Weather.bReadWeather, 5000));
        // The permission is denied after the weather is read but before the screen speaks, so the
        // no-location clip plays instead of the sunny clip.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        run(6000);
        assertTrue(playedAny("/ko_KR/Seoyeon/str/str_20_0272.mp3"));
        assertFalse(playedAny("/ko_KR/Seoyeon/weather/w_1.mp3"));
    }

    static JSONObject radio(int random) throws Exception {
        // The item's own URL points at port 9 on loopback, where nothing answers.
        return new JSONObject().put("random", random).put("url", "http://127.0.0.1:9/none").put("name", "r").put("channel_id", "c");
    }

    @Test
    public void randomRadioPlaysAStationAndKeepsPlayingAfterClose() throws Exception {
        // With random 1 the station played comes from the test server's radio path, not from the
        // item's URL.
        writeAlarms(group(76, "normal", item(761, 200, 7, 0).put("bgm_data", "radio").put("radio_data", radio(1))));
        new CallAlarmActive().call_type_200(app, 76, 761, "radio");
        AlarmActivityRadio a = open(started(AlarmActivityRadio.class));
        assertTrue(awaitGps(761, "9"));
        // Up to 30 rounds until the close button shows.
        for (int i = 0; i < 30 && view(a, "close_btn").getVisibility() != View.VISIBLE; i++) {
            run(500);
            Thread.sleep(50);
        }
        assertTrue(playedAny(server.base() + "radio/"));
        assertEquals(View.GONE, view(a, "loading_box").getVisibility());
        touch(view(a, "close_btn"));
        assertTrue(a.isFinishing());
        // The shared radio player is still set after the screen has closed.
        assertNotNull(AlarmUtil.radio_Player);                   // the radio keeps playing
        assertTrue(startedAny(MainActivity.class));
    }

    @Test
    public void randomRadioWithoutAnAnswerPlaysTheDefaultSound() throws Exception {
        writeAlarms(group(76, "normal", item(762, 200, 7, 0).put("bgm_data", "radio").put("radio_data", radio(1))));
        set("server_address", "http://127.0.0.1:9/");
        new CallAlarmActive().call_type_200(app, 76, 762, "radio");
        AlarmActivityRadio a = open(started(AlarmActivityRadio.class));
        for (int i = 0; i < 30 && view(a, "close_btn").getVisibility() != View.VISIBLE; i++) {
            run(500);
            Thread.sleep(50);
        }
        // B23: the box goes away, the close button shows and the default alarm sound plays
        assertEquals(View.VISIBLE, view(a, "close_btn").getVisibility());
        assertEquals(View.GONE, view(a, "loading_box").getVisibility());
        assertTrue(played.contains(asset("loading.mp3")));
    }

    @Test
    public void radioTakesANewAlarmAfterItsVoiceListAndShowsCloseWithSoundOff() throws Exception {
        // Group 76 holds 763 and 764, with radio_data random 0, and 765 with volume_flag 0.
        writeAlarms(group(76, "normal", item(763, 200, 7, 0).put("radio_data", radio(0)),
                item(764, 200, 7, 0).put("radio_data", radio(0)), item(765, 200, 7, 0).put("volume_flag", 0)));
        new CallAlarmActive().call_type_200(app, 76, 763, "radio");
        AlarmActivityRadio a = open(started(AlarmActivityRadio.class));
        run(6000);
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        played.clear();
        // renew gives the open screen a new alarm for 764, which speaks the time list again into
        // the cleared played list.
        renew(a, dispatched(AlarmActivityRadio.class, 76, 764));
        run(6000);
        assertTrue(playedAny("/Documents/voice/ko_KR/Seoyeon/time/"));
        renew(a, dispatched(AlarmActivityRadio.class, 76, 765));
        // For 765, with volume_flag 0, the close button shows at once.
        assertEquals(View.VISIBLE, view(a, "close_btn").getVisibility());
    }
}
