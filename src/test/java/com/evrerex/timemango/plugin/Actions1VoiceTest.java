/*
 * Drives the plugin's voice actions through Host and checks three things: the callback results,
 * the static fields on AlarmUtil, and the Robolectric shadows for media, vibration and
 * text-to-speech. setUp clears AlarmUtil's static state. It also installs a media-info provider
 * that reads the media map, so any source the map lacks plays a 1000 ms clip that is ready at
 * once. Clock time is moved with idle from Actions1SoundTest, and a clip's completion is what
 * makes an action answer. tearDown calls endTTS so a text-to-speech engine started by one test
 * does not reach the next.
 */
package com.evrerex.timemango.plugin;

import static com.evrerex.timemango.plugin.Actions1SoundTest.idle;
import static com.evrerex.timemango.plugin.Actions1SoundTest.missing;
import static com.evrerex.timemango.plugin.Actions1SoundTest.path;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import appserver.AppServer;

/** Voice actions (Polly through its stand-in, spoken lists, Android TTS), called through the host. */
@RunWith(RobolectricTestRunner.class)
public class Actions1VoiceTest {
    /**
     * PluginResult.getStatus returns the ordinal as an int, so results are compared against these
     * ordinals rather than the enum.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERR = PluginResult.Status.ERROR.ordinal();
    /**
     * Identifier passed unchanged as the single argument of every init_voice call; the tests never
     * read it back.
     */
    static final String POOL = "ap-northeast-2:00000000-0000-0000-0000-000000000000";

    Host host;
    Application app;
    /**
     * Per-source overrides for the provider below; an entry keyed by a source's DataSource
     * replaces the default clip for that source only.
     */
    final Map<DataSource, MediaInfo> media = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // MediaInfo(1000, 0) means 1000 ms long with no preparation delay, so one pass is over
        // after idle(1100).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media.getOrDefault(ds, new MediaInfo(1000, 0)));
        // AlarmUtil keeps its player, client and voice-list state in static fields, which would
        // otherwise carry over from an earlier test.
        AlarmUtil.voice_load_complete = false;
        AlarmUtil.client = null;
        AlarmUtil.voices = null;
        AlarmUtil.mediaPlayer = AlarmUtil.list_Player = AlarmUtil.effect_Player = null;
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        host.call("TimeMango", "endTTS");
    }

    /**
     * Same 1000 ms clip, but it raises MEDIA_ERROR_UNKNOWN 100 ms into playback, so idle(500) is
     * enough for the error callback to fire.
     */
    static MediaInfo broken() {
        MediaInfo m = new MediaInfo(1000, 0);
        m.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        return m;
    }

    @Test
    public void initVoiceLoadsPollyVoicesFromTheServerAndPlayVoiceRepeatsTheSpeech() throws Exception {
        // Port 0 lets the server take any free port; base() then gives the URL that the tests pass
        // in as server_address.
        AppServer s = AppServer.start(0);
        try {
            host.call("TimeMango", "setInfo", "server_address", s.base());
            host.call("TimeMango", "setInfo", "voice_code", "Seoyeon");
            // init_voice answers OK at once while the voice list loads in the background, so
            // completion is polled for up to 10 s.
            assertEquals(OK, host.call("TimeMango", "init_voice", POOL).last().getStatus());
            assertTrue(Host.await(() -> AlarmUtil.voice_load_complete, 10000));
            assertTrue(AlarmUtil.voices.stream().anyMatch(v -> v.getId().equals("Seoyeon")));
            Object client = AlarmUtil.client;
            // After a completed load, a second init_voice keeps the same client object.
            host.call("TimeMango", "init_voice", POOL);
            assertSame(client, AlarmUtil.client);

            // The arguments are the text and a repeat count of 2.
            Host.Calls c = host.call("TimeMango", "play_voice", "좋은 아침", 2);
            assertTrue(AlarmUtil.vocie_url, AlarmUtil.vocie_url.startsWith(s.base() + "polly/speech?"));
            assertTrue(AlarmUtil.vocie_url.contains("voice=Seoyeon"));
            Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            assertTrue(shadowOf(vib).isVibrating());
            // After the first 1000 ms pass there is still no answer, because a second pass
            // follows; the single OK arrives only within the next 3100 ms.
            idle(1100);
            assertEquals(0, c.size());
            idle(3100);
            assertEquals(1, c.size());
            assertEquals(OK, c.last().getStatus());
            // The callback is kept open after the answer, and the vibration started with the
            // speech is cancelled by then.
            assertTrue(c.last().getKeepCallback());
            assertTrue(shadowOf(vib).isCancelled());

            // voice takes the voice code as an argument, so the URL carries Joanna instead of the
            // stored Seoyeon.
            Host.Calls v = host.call("TimeMango", "voice", "good morning", "Joanna");
            assertTrue(AlarmUtil.vocie_url.contains("voice=Joanna"));
            idle(1100);
            assertEquals(OK, v.last().getStatus());

            // stopped in the gap between two passes: the pending repeat finds no player
            Host.Calls stopped = host.call("TimeMango", "play_voice", "좋은 아침", 2);
            idle(1100);
            // stop_voice answers OK on its own call and nulls mediaPlayer; the stopped play_voice
            // call never gets an answer.
            assertEquals(OK, host.call("TimeMango", "stop_voice").last().getStatus());
            assertNull(AlarmUtil.mediaPlayer);
            idle(3000);
            assertEquals(0, stopped.size());
        } finally {
            s.stop();
        }
    }

    @Test
    public void initVoiceRetriesUntilTheVoiceListLoadsAndOfflineLeavesNoClient() throws Exception {
        // The server is started and stopped at once to get an address where nothing listens, so
        // loading the voice list fails.
        AppServer s = AppServer.start(0);
        String base = s.base();
        s.stop();
        host.call("TimeMango", "setInfo", "server_address", base);
        host.call("TimeMango", "init_voice", POOL);
        // The pause gives the background load time to fail; a client is still created even though
        // voice_load_complete stays false.
        Thread.sleep(500);
        assertFalse(AlarmUtil.voice_load_complete);
        Object first = AlarmUtil.client;

        AppServer s2 = AppServer.start(0);
        try {
            host.call("TimeMango", "setInfo", "server_address", s2.base());
            // Because the earlier load never completed, init_voice builds a new client instead of
            // keeping the first one.
            host.call("TimeMango", "init_voice", POOL);
            assertTrue(Host.await(() -> AlarmUtil.voice_load_complete, 10000));
            assertNotSame(first, AlarmUtil.client);
        } finally {
            s2.stop();
        }

        AlarmUtil.voice_load_complete = false;
        // With no active network, init_voice still answers OK but leaves client null, and
        // play_voice then never answers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(OK, host.call("TimeMango", "init_voice", POOL).last().getStatus());
        assertNull(AlarmUtil.client);
        Host.Calls none = host.call("TimeMango", "play_voice", "hello", 1);
        idle(3000);
        assertEquals(0, none.size());
    }

    @Test
    public void playVoiceUrlRepeatsAndReportsErrors() throws Exception {
        // Two 1000 ms passes fit within 4200 ms and produce exactly one OK.
        Host.Calls c = host.call("TimeMango", "play_voice_url", "http://voice.example/a.mp3", 2);
        idle(4200);
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());

        // The key must equal the DataSource built from the same URL string for the override to
        // apply.
        media.put(DataSource.toDataSource("http://voice.example/bad.mp3"), broken());
        Host.Calls e = host.call("TimeMango", "play_voice_url", "http://voice.example/bad.mp3", 1);
        idle(500);
        // A playback error answers ERROR and releases the player, so mediaPlayer is null again.
        assertEquals(ERR, e.last().getStatus());
        assertNull(AlarmUtil.mediaPlayer);
    }

    @Test
    public void voiceForwwwPlaysAnAssetOnce() throws Exception {
        // voiceForwww plays a named asset once; nothing is answered until the clip ends.
        Host.Calls c = host.call("TimeMango", "voiceForwww", "loading.mp3");
        assertEquals(0, c.size());
        idle(1100);
        assertEquals(OK, c.last().getStatus());

        Host.Calls stop = host.call("TimeMango", "voiceForwww", "time_mango.mp3");
        // Stopping nulls effect_Player, and the interrupted call is never answered.
        assertEquals(OK, host.call("TimeMango", "stopVoiceForwww").last().getStatus());
        assertNull(AlarmUtil.effect_Player);
        idle(2000);
        assertEquals(0, stop.size());

        // For an asset name that is not found, no answer comes at all rather than an error.
        Host.Calls none = host.call("TimeMango", "voiceForwww", "none.mp3");
        idle(2000);
        assertEquals(0, none.size());

        // From here every source fails, so the asset's playback error answers ERROR.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> broken());
        Host.Calls e = host.call("TimeMango", "voiceForwww", "loading.mp3");
        idle(500);
        assertEquals(ERR, e.last().getStatus());
    }

    @Test
    public void playVoiceListPlaysEachEntryFromItsFolderThenAnswers() throws Exception {
        // path gives the expected file for each prefix: mp3@ entries come from Documents/voice and
        // CUS@ entries from Alarms/TimeMango.
        String hello = path("Documents/voice", "hello.mp3"), cus = path("Alarms/TimeMango", "CUS_x.mp3");
        Host.Calls c = host.call("TimeMango", "play_voice_list", new JSONArray().put("mp3@hello.mp3").put("CUS@CUS_x.mp3"));
        // Entries play one after another on list_Player, and the call is answered only after the
        // last one ends.
        assertEquals(DataSource.toDataSource(hello), shadowOf(AlarmUtil.list_Player).getDataSource());
        idle(1100);
        assertEquals(DataSource.toDataSource(cus), shadowOf(AlarmUtil.list_Player).getDataSource());
        assertEquals(0, c.size());
        idle(1100);
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());

        missing(path("Documents/voice", "gone.mp3"));
        missing(path("Alarms/TimeMango", "CUS_gone.mp3"));
        Host.Calls fb = host.call("TimeMango", "play_voice_list", new JSONArray().put("CUS@CUS_gone.mp3").put("mp3@gone.mp3"));
        assertNotNull(AlarmUtil.list_Player);
        // With both files missing, the player still starts on some other source, and the call is
        // still answered OK.
        assertNotEquals(DataSource.toDataSource(path("Documents/voice", "gone.mp3")), shadowOf(AlarmUtil.list_Player).getDataSource());
        assertTrue(AlarmUtil.list_Player.isPlaying());
        assertEquals(0, fb.size());
        idle(1100);
        assertEquals(OK, fb.last().getStatus());
        // The answer is not repeated, and list_Player is released once playback ends.
        idle(3000);
        assertEquals(1, fb.size());
        assertNull(AlarmUtil.list_Player);

        // A missing last entry is skipped, and the list finishes by running
        // soundPlayListComplete(); in the web view.
        Host.Calls lastSkipped = host.call("TimeMango", "play_voice_list", new JSONArray().put("mp3@hello.mp3").put("CUS@CUS_gone.mp3"));
        idle(1100);
        assertEquals(OK, lastSkipped.last().getStatus());
        assertEquals("soundPlayListComplete();", host.lastJs());

        // An empty list never answers.
        Host.Calls empty = host.call("TimeMango", "play_voice_list", new JSONArray());
        idle(2000);
        assertEquals(0, empty.size());

        Host.Calls stopped = host.call("TimeMango", "play_voice_list", new JSONArray().put("mp3@hello.mp3"));
        // stop_voice_list nulls list_Player, and the interrupted list call is never answered.
        assertEquals(OK, host.call("TimeMango", "stop_voice_list").last().getStatus());
        assertNull(AlarmUtil.list_Player);
        idle(2000);
        assertEquals(0, stopped.size());
    }

    @Test
    public void playSoundListNoDelayHasNoFallback() throws Exception {
        String hello = path("Documents/voice", "hello.mp3"), cus = path("Alarms/TimeMango", "CUS_x.mp3");
        // Entries play in the given order, as in play_voice_list.
        Host.Calls c = host.call("TimeMango", "play_sound_list_no_delay", new JSONArray().put("CUS@CUS_x.mp3").put("mp3@hello.mp3"));
        assertEquals(DataSource.toDataSource(cus), shadowOf(AlarmUtil.list_Player).getDataSource());
        idle(1100);
        assertEquals(DataSource.toDataSource(hello), shadowOf(AlarmUtil.list_Player).getDataSource());
        idle(1100);
        assertEquals(OK, c.last().getStatus());

        missing(path("Documents/voice", "gone.mp3"));
        // Unlike play_voice_list, a missing file here answers ERROR at once instead of falling
        // back to another sound.
        assertEquals(ERR, host.call("TimeMango", "play_sound_list_no_delay", new JSONArray().put("mp3@gone.mp3")).last().getStatus());
    }

    @Test
    public void ttsSpeaksKoreanAndAnswersWhenDone() throws Exception {
        // Before initTTS there is no engine, so playTTS gives no answer.
        Host.Calls early = host.call("TimeMango", "playTTS", "안녕하세요");
        assertEquals(0, early.size());

        assertEquals(OK, host.call("TimeMango", "initTTS").last().getStatus());
        ShadowTextToSpeech tts = shadowOf(AlarmUtil.tts);
        // The test fires the init listener by hand with SUCCESS, and the engine is then set to
        // Korean.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.KOREAN, tts.getCurrentLanguage());

        Host.Calls c = host.call("TimeMango", "playTTS", "안녕하세요");
        assertEquals("안녕하세요", tts.getLastSpokenText());
        assertEquals(OK, c.last().getStatus());

        Host.Calls e = new Host.Calls(host.webView);
        // Sent through execute on a Calls created here, so the recorded result is the one this
        // call receives once the utterance listener reports an error.
        host.plugin("TimeMango").execute("playTTS", new JSONArray().put("다시"), e);
        // time_mango_tts is the utterance id the listener is given; its onError answers ERROR on
        // the waiting call.
        tts.getUtteranceProgressListener().onError("time_mango_tts");
        assertEquals(ERR, e.results.get(0).getStatus());

        assertEquals(OK, host.call("TimeMango", "stopTTS").last().getStatus());
        assertTrue(tts.isStopped());
        // The engine is captured first because endTTS shuts it down and then nulls AlarmUtil.tts.
        TextToSpeech engine = AlarmUtil.tts;
        assertEquals(OK, host.call("TimeMango", "endTTS").last().getStatus());
        assertTrue(shadowOf(engine).isShutdown());
        assertNull(AlarmUtil.tts);
    }
}
