/*
 * Exercises the radio and news-reading actions through the Host bridge against a local AppServer.
 * ShadowMediaPlayer reports every media source as 1000 ms long, so playback is advanced by idling
 * the main looper. Radio tests check the answers, the last script the page was given and the
 * static AlarmUtil.radio_Player. News tests follow the onChangeReadNews and onEndReadNews scripts,
 * and the keys requested from CPreSignedURL/run, to see which items were streamed. NewsRead and
 * AlarmUtil keep playback in static fields, so setUp resets them before each test and tearDown
 * stops the list player.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Radio and news actions of TimeMango, called through the host; streams are ShadowMediaPlayer media of 1 s. */
@RunWith(RobolectricTestRunner.class)
public class Actions2RadioNewsTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERR = PluginResult.Status.ERROR.ordinal();

    private AppServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each source lasts 1000 ms and prepares with no delay, so a news item ends after one
        // second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Static playback state outlives a test in the shared sandbox.
        NewsRead.stop_sound_list();
        NewsRead.bNewsRead = false;
        NewsRead.news_list = null;
        NewsRead.newsCallBack = null;
        NewsRead.NewsTopic = null;
        NewsRead.sound_index = 0;
        NewsRead.max_news = 0;
        AlarmUtil.radio_Player = null;
        AlarmUtil.isRadidPlay = false;
        // Records are cleared before the server starts, so presignedKeys sees only this test's
        // requests.
        AppServer.clearRecords();
        server = AppServer.start(0);
        host = new Host();
        // Both settings are stored before any action runs, so every request goes to this test's
        // server.
        host.call("TimeMango", "setInfo", "server_address", server.base());
        host.call("TimeMango", "setInfo", "language", "ko_kr");
    }

    @After
    public void tearDown() {
        NewsRead.stop_sound_list();
        server.stop();
    }

    /**
     * Advances the main looper's clock by ms, letting the shadow players reach the end of their
     * 1000 ms media and complete.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Asks Host.await, with its 5000 limit, whether js becomes the last script given to the page;
     * returns false if it never does.
     */
    private boolean jsSeen(String js) throws InterruptedException {
        return Host.await(() -> js.equals(host.lastJs()), 5000);
    }

    private JSONObject isPlayNews() throws Exception {
        return new JSONObject(host.call("TimeMango", "isPlayNews").last().getMessage());
    }

    /**
     * Two items in order; each sound_url is the key the plugin asks a presigned link for.
     */
    private static String newsList() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("title", "경제 뉴스").put("sound_url", "news/101.mp3"))
                .put(new JSONObject().put("title", "스포츠 뉴스").put("sound_url", "news/102.mp3"))
                .toString();
    }

    /**
     * Collects the key field of each request to CPreSignedURL/run in arrival order, which shows
     * which news items were fetched.
     */
    private static List<String> presignedKeys() {
        List<String> keys = new ArrayList<>();
        for (Map<String, String> r : AppServer.records("CPreSignedURL/run"))
            keys.add(r.get("key"));
        return keys;
    }

    @Test
    public void radioPlaysAStreamReportsItAndStops() throws Exception {
        Host.Calls init = host.call("TimeMango", "init_radio", "{}", "morning_fm");
        assertEquals("true", init.last().getMessage());

        // play_radio answers once, with OK and true, and tells the page radioPlay().
        Host.Calls play = host.call("TimeMango", "play_radio", server.base() + "radio/morning_fm", "morning_fm");
        assertEquals(OK, play.results.get(0).getStatus());
        assertEquals("true", play.results.get(0).getMessage());
        assertEquals("radioPlay();", host.lastJs());
        assertEquals("{\"isPlay\":true,\"id\":\"morning_fm\"}", host.call("TimeMango", "isPlayRadio").last().getStrMessage());

        // The volume actions act on the static player: down sets the given level, set_radio_volume
        // sets both channels, and up brings them back to 1.
        host.call("TimeMango", "radio_volume_down", "0.2");
        assertEquals(0.2f, shadowOf(AlarmUtil.radio_Player).getLeftVolume(), 0.001f);
        host.call("TimeMango", "set_radio_volume", "0.5");
        assertEquals(0.5f, shadowOf(AlarmUtil.radio_Player).getRightVolume(), 0.001f);
        assertEquals(OK, host.call("TimeMango", "radio_volume_up").last().getStatus());
        assertEquals(1f, shadowOf(AlarmUtil.radio_Player).getLeftVolume(), 0.001f);

        // Stopping clears the static player and resets the id that isPlayRadio reports to an empty
        // string.
        assertEquals(OK, host.call("TimeMango", "stop_radio").last().getStatus());
        assertEquals("radioStop();", host.lastJs());
        assertNull(AlarmUtil.radio_Player);
        assertEquals("{\"isPlay\":false,\"id\":\"\"}", host.call("TimeMango", "isPlayRadio").last().getStrMessage());
    }

    @Test
    public void radioStreamErrorAnswersFalseAndLastRadioReadsTheSavedData() throws Exception {
        // Preparation now takes 500 ms, so play_radio has no answer yet and the error listener
        // fires before the player is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 500));
        Host.Calls play = host.call("TimeMango", "play_radio", server.base() + "radio/none", "none");
        assertEquals(0, play.size());
        shadowOf(AlarmUtil.radio_Player).invokeErrorListener(1, -1004);
        // After the error and 600 ms of looper time, exactly one answer arrives, false, and the
        // page gets radioStop(true).
        play(600);
        assertEquals(1, play.size());
        assertEquals("false", play.last().getMessage());
        assertEquals("radioStop(true);", host.lastJs());
        assertNull(AlarmUtil.radio_Player);
        // The channel is saved even though the stream failed.
        assertEquals("{\"data\":\"none\"}", host.call("TimeMango", "getInfo", "current_radio_channel").results.get(0).getMessage());

        // With no last_radio_data stored, last_radio sends no answer at all; once data is stored,
        // it answers with that JSON.
        assertEquals(0, host.call("TimeMango", "last_radio").size());
        host.call("TimeMango", "setInfo", "last_radio_data", "{\"url\":\"u\",\"channel_id\":\"classic_ko\"}");
        Host.Calls last = host.call("TimeMango", "last_radio");
        assertEquals("classic_ko", new JSONObject(last.last().getMessage()).getString("channel_id"));
    }

    @Test
    public void playNewsStreamsEachItemThroughPresignedUrlsToTheEnd() throws Exception {
        assertEquals("false", host.call("TimeMango", "getReadNewsState").last().getMessage());
        // play_news takes the topic, a start index and the list JSON; index 0 starts at the first
        // item.
        Host.Calls c = host.call("TimeMango", "play_news", "economy", 0, newsList());
        assertEquals(OK, c.last().getStatus());
        assertEquals("true", host.call("TimeMango", "getReadNewsState").last().getMessage());

        assertTrue(jsSeen("onChangeReadNews(0);"));
        assertEquals(true, isPlayNews().getBoolean("isPlay"));
        assertEquals("economy", isPlayNews().getString("topic"));

        // Each item lasts 1000 ms, so one second moves to item 1, and a second one ends the list
        // with onEndReadNews().
        play(1000);
        assertTrue(jsSeen("onChangeReadNews(1);"));
        play(1000);
        assertEquals("onEndReadNews();", host.lastJs());
        assertFalse(isPlayNews().getBoolean("isPlay"));
        // Each item's sound_url was requested once, in list order.
        assertEquals(List.of("news/101.mp3", "news/102.mp3"), presignedKeys());
    }

    @Test
    public void pauseResumeStopAndIndexControlTheReading() throws Exception {
        // Starting at index 1 plays only the second of the two items.
        host.call("TimeMango", "play_news", "economy", 1, newsList());
        assertTrue(jsSeen("onChangeReadNews(1);"));

        assertEquals(OK, host.call("TimeMango", "pauseReadNews").last().getStatus());
        assertFalse(NewsRead.list_Player.isPlaying());
        assertFalse(isPlayNews().getBoolean("isPlay"));
        host.call("TimeMango", "resumeReadNews");
        // resumeReadNews restarts the same paused player; the check waits for it through
        // Host.await.
        assertTrue(Host.await(() -> NewsRead.list_Player.isPlaying(), 5000));

        assertEquals(OK, host.call("TimeMango", "stopReadNews").last().getStatus());
        assertNull(NewsRead.list_Player);
        assertFalse(isPlayNews().getBoolean("isPlay"));

        // With no player left, resume streams the current item again; past the last it starts over.
        AppServer.clearRecords();
        host.call("TimeMango", "resumeReadNews");
        assertTrue(jsSeen("onChangeReadNews(0);"));
        // Only item 0's key was requested after clearing, so exactly one stream was fetched.
        assertEquals(List.of("news/101.mp3"), presignedKeys());

        // indexReadNews plays the chosen item of the list; an index outside it is ignored.
        AppServer.clearRecords();
        assertEquals(OK, host.call("TimeMango", "indexReadNews", 1).last().getStatus());
        assertTrue(jsSeen("onChangeReadNews(1);"));
        assertEquals(List.of("news/102.mp3"), presignedKeys());
        // Index 5 lies outside the two items; after a short sleep and idle, no new key has been
        // requested.
        host.call("TimeMango", "indexReadNews", 5);
        Thread.sleep(200);
        Host.idle();
        assertEquals(List.of("news/102.mp3"), presignedKeys());
    }

    @Test
    public void startReadNewsLoadsTheListAnswersAndRejectsBadInput() throws Exception {
        // startReadNews expects an object with a list array; it answers exactly once and stores
        // the whole JSON under running_news.
        String json = new JSONObject().put("list", new JSONArray(newsList())).toString();
        Host.Calls c = host.call("TimeMango", "startReadNews", json);
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());
        assertEquals("true", host.call("TimeMango", "getReadNewsState").last().getMessage());
        // getInfo wraps the stored string in a data field, so the expected text holds the JSON
        // quoted.
        assertEquals("{\"data\":" + JSONObject.quote(json) + "}", host.call("TimeMango", "getInfo", "running_news").results.get(0).getMessage());

        // The loaded list is what indexReadNews then reads.
        host.call("TimeMango", "indexReadNews", 1);
        assertTrue(jsSeen("onChangeReadNews(1);"));
        assertEquals(List.of("news/102.mp3"), presignedKeys());

        // Input that is not JSON, or an object without list, answers ERROR.
        assertEquals(ERR, host.call("TimeMango", "startReadNews", "not json").last().getStatus());
        assertEquals(ERR, host.call("TimeMango", "startReadNews", "{\"items\":[]}").last().getStatus());
    }
}
