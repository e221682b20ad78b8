/*
 * Tests the TimeMango sound actions under Robolectric shadows: SoundPool effects and jog sounds,
 * the BGM and ringtone players, spoken files, volume and vibration. Media durations come from the
 * media map, where any source not listed plays for 1000 ms with no preparation delay, and
 * missing() makes a path fail to open. Time is moved on with idle(), so completion and error
 * callbacks fire at known points and the tests can check whether a call answered. setUp clears the
 * static player and volume state in AlarmUtil, because it outlives each test.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.evsatix.timemango2.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Sound effects, BGM, playback, volume and vibration actions, called through the host. */
@RunWith(RobolectricTestRunner.class)
public class Actions1SoundTest {
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERR = PluginResult.Status.ERROR.ordinal();

    Host host;
    Application app;
    final Map<DataSource, MediaInfo> media = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // A source not in the map gets MediaInfo(1000, 0): 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> media.getOrDefault(ds, new MediaInfo(1000, 0)));
        // The players are static, so one left by an earlier test would otherwise be stopped or
        // reused here.
        AlarmUtil.bgmPlayer = AlarmUtil.bgmPlayer1 = AlarmUtil.radio_Player = null;
        AlarmUtil.isRadidPlay = false;
        // Also reset, so each test starts from the same saved-volume state.
        AlarmUtil.nCurrentVolumn = -1;
        host = new Host();
        app = RuntimeEnvironment.getApplication();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every callback that falls due, such as a
        // player's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Example: path("Alarms/bgm", "song.mp3") gives the app's external files dir for Alarms/bgm
     * followed by "/song.mp3".
     */
    static String path(String dir, String name) {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(dir).toString() + "/" + name;
    }

    static void missing(String path) {
        // Any later attempt to open this path throws FileNotFoundException, which drives the
        // fallback and no-answer cases.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
    }

    /**
     * bgm_state answers "playing" or "stopped".
     */
    String bgmState() throws Exception {
        return host.call("TimeMango", "bgm_state").last().getStrMessage();
    }

    @Test
    public void soundEffectsAndJogSoundsPlayFromTheSoundPool() throws Exception {
        // Before sound_effect_init the pool is not ready, so both calls answer ERROR.
        assertEquals(ERR, host.call("TimeMango", "sound_effect", "Back_btn.mp3").last().getStatus());
        assertEquals(ERR, host.call("TimeMango", "jog_sound_play").last().getStatus());

        assertEquals(OK, host.call("TimeMango", "sound_effect_init").last().getStatus());
        // The pool is a private field, read by reflection to ask its shadow what was played.
        Field f = TimeMango.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(host.plugin("TimeMango"));
        // Names map to raw resources: Back_btn.mp3 to back_btn, Center_+.mp3 to center_p,
        // Trach.mp3 to trach; reset_btn is never touched and an unknown name is ERROR.
        for (String n : new String[] {"Back_btn.mp3", "Center_+.mp3", "Trach.mp3"})
            assertEquals(OK, host.call("TimeMango", "sound_effect", n).last().getStatus());
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.back_btn));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.center_p));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.trach));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.reset_btn));
        assertEquals(ERR, host.call("TimeMango", "sound_effect", "none.mp3").last().getStatus());

        // After jog_sound_init with "" and 2, three plays all use jog_wheel_1, and the first and
        // third share a sound id while the second differs.
        assertEquals(OK, host.call("TimeMango", "jog_sound_init", "", 2).last().getStatus());
        for (int i = 0; i < 3; i++)
            assertEquals(OK, host.call("TimeMango", "jog_sound_play").last().getStatus());
        java.util.List<org.robolectric.shadows.ShadowSoundPool.Playback> jog = shadowOf(pool).getResourcePlaybacks(R.raw.jog_wheel_1);
        assertEquals(3, jog.size());
        assertNotEquals(jog.get(0).soundId, jog.get(1).soundId);
        assertEquals(jog.get(0).soundId, jog.get(2).soundId);

        assertEquals(OK, host.call("TimeMango", "click_sound").last().getStatus());
    }

    @Test
    public void playBgmAnswersAtTheEndAndPauseResumeStopActOnItsPlayer() throws Exception {
        // play_bgm answers nothing until the clip ends; while paused, 3000 ms pass with no answer,
        // and after resume the 1000 ms clip ends within 1100 ms, answering OK and running
        // soundBGMComplete().
        Host.Calls c = host.call("TimeMango", "play_bgm", "time_mango.mp3", 1, 0);
        assertEquals(0, c.size());
        assertEquals("playing", bgmState());
        assertEquals(OK, host.call("TimeMango", "pause_bgm").last().getStatus());
        assertEquals("stopped", bgmState());
        idle(3000);
        assertEquals(0, c.size());
        assertEquals(OK, host.call("TimeMango", "resume_bgm").last().getStatus());
        assertEquals("playing", bgmState());
        idle(1100);
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());
        assertEquals("soundBGMComplete();", host.lastJs());
        assertEquals("stopped", bgmState());

        // A BGM stopped with stop_bgm never answers its play call.
        Host.Calls d = host.call("TimeMango", "play_bgm", "loading.mp3", 1, 0);
        assertEquals(OK, host.call("TimeMango", "stop_bgm").last().getStatus());
        assertEquals("stopped", bgmState());
        idle(3000);
        assertEquals(0, d.size());

        // A file that is not found answers ERROR at once.
        assertEquals(ERR, host.call("TimeMango", "play_bgm", "none.mp3", 1, 0).last().getStatus());
    }

    @Test
    public void playBgmMPlaysFromTheBgmFolderOrLoopsTheAlarmTone() throws Exception {
        // play_bgm_m reads the name from the Alarms/bgm folder and answers when the clip ends.
        Host.Calls c = host.call("TimeMango", "play_bgm_m", "song.mp3", 1, 0);
        assertEquals(DataSource.toDataSource(path("Alarms/bgm", "song.mp3")), shadowOf(AlarmUtil.bgmPlayer1).getDataSource());
        idle(1100);
        assertEquals(OK, c.last().getStatus());
        assertEquals("soundBGMComplete();", host.lastJs());

        // A third argument of -1 loops the clip: after 5000 ms of a 1000 ms clip it is still
        // playing and has not answered.
        Host.Calls loop = host.call("TimeMango", "play_bgm_m", "song.mp3", 1, -1);
        idle(5000);
        assertEquals(0, loop.size());
        assertEquals("playing", bgmState());

        // When the file is missing the default alarm tone is played instead, looping and never
        // answering.
        missing(path("Alarms/bgm", "gone.mp3"));
        Host.Calls tone = host.call("TimeMango", "play_bgm_m", "gone.mp3", 1, 0);
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, shadowOf(AlarmUtil.bgmPlayer1).getSourceUri());
        assertTrue(AlarmUtil.bgmPlayer1.isLooping());
        idle(5000);
        assertEquals("playing", bgmState());
        assertEquals(0, tone.size());
        host.call("TimeMango", "stop_bgm");
    }

    @Test
    public void playRingtoneAnswersAtTheEndAndNotOnError() throws Exception {
        // play_ringtone plays the given content URI on the music stream and answers OK at the end.
        String tone = "content://media/internal/audio/media/5";
        Host.Calls c = host.call("TimeMango", "play_ringtone", tone, 1);
        assertEquals(android.net.Uri.parse(tone), shadowOf(AlarmUtil.bgmPlayer1).getSourceUri());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(AlarmUtil.bgmPlayer1).getTheAudioStreamType());
        idle(1100);
        assertEquals(OK, c.last().getStatus());

        // A playback error 100 ms in gives no answer and leaves bgmPlayer1 null.
        String bad = "content://media/internal/audio/media/6";
        MediaInfo broken = new MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media.put(DataSource.toDataSource(app, android.net.Uri.parse(bad)), broken);
        Host.Calls e = host.call("TimeMango", "play_ringtone", bad, 1);
        idle(2000);
        assertEquals(0, e.size());
        assertNull(AlarmUtil.bgmPlayer1);
    }

    @Test
    public void soundPlaysCustomOrVoiceFilesAndReportsStartAndEnd() throws Exception {
        // Files starting with CUS_ are read from Alarms/TimeMango and others from Documents/voice;
        // the first answer keeps the callback and reports state 0 and a length one above the
        // duration, so 2000 ms gives 2001.
        media.put(DataSource.toDataSource(path("Alarms/TimeMango", "CUS_a.mp3")), new MediaInfo(2000, 0));
        media.put(DataSource.toDataSource(path("Documents/voice", "hello.mp3")), new MediaInfo(500, 0));

        Host.Calls cus = host.call("TimeMango", "sound", "play", "CUS_a.mp3");
        assertEquals(2001, new JSONObject(cus.results.get(0).getMessage()).getInt("length"));
        assertEquals(0, new JSONObject(cus.results.get(0).getMessage()).getInt("state"));
        assertTrue(cus.results.get(0).getKeepCallback());
        idle(2100);
        // When the clip ends, the same callback receives state 1.
        assertEquals(1, new JSONObject(cus.last().getMessage()).getInt("state"));

        Host.Calls voice = host.call("TimeMango", "sound", "play", "hello.mp3");
        assertEquals(501, new JSONObject(voice.results.get(0).getMessage()).getInt("length"));
        // sound stop answers OK on its own callback, keeping it open, and clears bgmPlayer; the
        // stopped play then gets no end message.
        Host.Calls stop = host.call("TimeMango", "sound", "stop");
        assertEquals(OK, stop.last().getStatus());
        assertTrue(stop.last().getKeepCallback());
        assertNull(AlarmUtil.bgmPlayer);
        idle(1000);
        assertEquals(1, voice.size());

        // An error during playback answers the play call with ERROR.
        MediaInfo broken = new MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media.put(DataSource.toDataSource(path("Documents/voice", "bad.mp3")), broken);
        Host.Calls bad = host.call("TimeMango", "sound", "play", "bad.mp3");
        idle(500);
        assertEquals(ERR, bad.last().getStatus());
    }

    @Test
    public void tempVoiceAndSoundLengthReadTheirFolders() throws Exception {
        // play_temp_voice reads from the external cache dir; a missing file there gives no answer
        // at all.
        Host.Calls t = host.call("TimeMango", "play_temp_voice", "t.mp3");
        assertEquals(DataSource.toDataSource(app.getExternalCacheDir() + "/t.mp3"), shadowOf(AlarmUtil.bgmPlayer).getDataSource());
        idle(1100);
        assertEquals(OK, t.last().getStatus());
        missing(app.getExternalCacheDir() + "/gone.mp3");
        Host.Calls gone = host.call("TimeMango", "play_temp_voice", "gone.mp3");
        idle(2000);
        assertEquals(0, gone.size());

        media.put(DataSource.toDataSource(path("Alarms/TimeMango", "CUS_b.mp3")), new MediaInfo(2500, 0));
        media.put(DataSource.toDataSource(path("Documents/voice", "b.mp3")), new MediaInfo(700, 0));
        // getSoundLength uses the same folder rule and the same one-above rule: 2500 ms gives
        // "2501" and 700 ms gives "701"; a missing file is ERROR.
        assertEquals("2501", host.call("TimeMango", "getSoundLength", "CUS_b.mp3").last().getMessage());
        assertEquals("701", host.call("TimeMango", "getSoundLength", "b.mp3").last().getMessage());
        missing(path("Documents/voice", "gone.mp3"));
        assertEquals(ERR, host.call("TimeMango", "getSoundLength", "gone.mp3").last().getStatus());
    }

    @Test
    public void setVolumeSavesOnceMutesRadioAndRestoreVolumeBringsBothBack() throws Exception {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music stream starts at 3, the level restoreVolume must bring back.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = Integer.parseInt(host.call("TimeMango", "get_volume_max").last().getMessage());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), max);
        // With the radio playing, set_volume also silences the radio player.
        host.call("TimeMango", "play_radio", "http://radio.example/live", "7");
        assertTrue(AlarmUtil.isRadidPlay);

        assertEquals(OK, host.call("TimeMango", "set_volume", "0.5").last().getStatus());
        // The level is the fraction of the stream maximum, truncated; with a maximum of 15, 0.5
        // gives 7.
        assertEquals(String.valueOf((int) (max * 0.5f)), host.call("TimeMango", "get_volume").last().getMessage());
        assertEquals(0f, shadowOf(AlarmUtil.radio_Player).getLeftVolume(), 0);
        // A second set_volume reaches the maximum but does not save again, so restoreVolume still
        // returns to 3 and puts the radio back at full volume.
        host.call("TimeMango", "set_volume", "1.0");
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(OK, host.call("TimeMango", "restoreVolume").last().getStatus());
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1f, shadowOf(AlarmUtil.radio_Player).getLeftVolume(), 0);
        host.call("TimeMango", "stop_radio");

        // A level that is not a number answers ERROR.
        assertEquals(ERR, host.call("TimeMango", "set_volume", "loud").last().getStatus());
    }

    @Test
    public void vibrateRepeatsThePatternUntilStopped() throws Exception {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Host.Calls play = host.call("TimeMango", "vibrate", "play");
        assertEquals(OK, play.last().getStatus());
        assertTrue(play.last().getKeepCallback());
        assertTrue(shadowOf(v).isVibrating());
        // vibrate play runs this pattern of alternating waits and buzzes in ms, repeating from
        // index 0 until vibrate stop cancels it.
        assertArrayEquals(new long[] {100, 1000, 100, 500, 100, 500, 100, 1000}, shadowOf(v).getPattern());
        assertEquals(0, shadowOf(v).getRepeat());
        host.call("TimeMango", "vibrate", "stop");
        assertTrue(shadowOf(v).isCancelled());

        assertEquals(OK, host.call("TimeMango", "simple_vibrate").last().getStatus());
        // simple_vibrate buzzes once for 5 ms, and stop_vibate cancels the vibrator.
        assertEquals(5, shadowOf(v).getMilliseconds());
        assertEquals(OK, host.call("TimeMango", "stop_vibate").last().getStatus());
        assertTrue(shadowOf(v).isCancelled());
    }
}
