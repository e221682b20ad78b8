/*
 * Checks the S3 upload, download and voice actions through the Host bridge. S3 objects are read
 * and written as bucket/key files under a temporary folder named by the stubs.s3.dir system
 * property. setUp points that property at a fresh folder and stores the language and voice code
 * that the voice actions build their paths from; tearDown restores the property. Each test seeds
 * objects, calls an action, waits for its answer with done, then reads the file produced under the
 * app's external folders.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** S3 actions of TimeMango through the host and the AWS stand-in, whose objects live in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class Actions2S3Test {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERR = PluginResult.Status.ERROR.ordinal();
    /**
     * The pool id passed as the last argument of every S3 action here.
     */
    private static final String POOL = "ap-northeast-2:pool";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String oldS3Dir;
    private File s3;
    private Host host;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // System properties outlive the test, so the earlier value is kept for tearDown to put
        // back, or to clear if there was none.
        oldS3Dir = System.getProperty("stubs.s3.dir");
        s3 = tmp.newFolder("s3");
        System.setProperty("stubs.s3.dir", s3.getPath());
        host = new Host();
        ctx = host.activity.getApplicationContext();
        host.call("TimeMango", "setInfo", "language", "ko_KR");
        host.call("TimeMango", "setInfo", "voice_code", "Seoyeon");
    }

    @After
    public void tearDown() {
        if (oldS3Dir == null) System.clearProperty("stubs.s3.dir");
        else System.setProperty("stubs.s3.dir", oldS3Dir);
    }

    /**
     * Creates an object as the file bucket/key under the s3 folder, making parent folders for any
     * path inside the key.
     */
    private File object(String bucket, String key, String text) throws Exception {
        File f = new File(s3, bucket + "/" + key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File ext(String dir, String name) {
        return new File(ctx.getExternalFilesDir(dir), name);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for n answers through Calls.await with its 5000 limit and returns the same calls; the
     * wait's result is ignored, so a timeout shows up as a failed assertion on the calls.
     */
    private static Host.Calls done(Host.Calls c, int n) throws InterruptedException {
        c.await(n, 5000);
        return c;
    }

    @Test
    public void uploadS3CopiesTheLocalFileToTheVoiceBucket() throws Exception {
        File local = new File(ctx.getExternalCacheDir(), "rec.mp3");
        Files.write(local.toPath(), "my voice".getBytes(StandardCharsets.UTF_8));
        // upload_s3 takes the key, the local path and the pool; the object lands in the
        // timemangovoice bucket under that key.
        Host.Calls c = done(host.call("TimeMango", "upload_s3", "user/1/rec.mp3", local.getPath(), POOL), 1);
        assertEquals(OK, c.last().getStatus());
        assertEquals("my voice", read(new File(s3, "timemangovoice/user/1/rec.mp3")));

        // A local path that does not exist answers ERROR as its first result.
        Host.Calls missing = done(host.call("TimeMango", "upload_s3", "user/1/x.mp3", local.getPath() + ".none", POOL), 1);
        assertEquals(ERR, missing.results.get(0).getStatus());
    }

    @Test
    public void downloadPutsEachCategoryInItsFolderAndReportsProgress() throws Exception {
        // Each category has its own bucket prefix and local folder: music goes from bgm/music to
        // Alarms/bgm, image from bgm/image to Alarms/bgm_image, and icon from bgm/icon to
        // Alarms/bgm_icon.
        object("timemango", "bgm/music/song.mp3", "song");
        object("timemango", "bgm/image/back.png", "image");
        object("timemango", "bgm/icon/i.png", "icon");
        Host.Calls c = done(host.call("TimeMango", "download", "music", "song.mp3", POOL), 1);
        assertEquals(OK, c.last().getStatus());
        assertEquals("song", read(ext(Environment.DIRECTORY_ALARMS + "/bgm", "song.mp3")));
        // A finished download leaves onDownLoadProgressChanged(100) as the last page script.
        assertEquals("onDownLoadProgressChanged(100);", host.lastJs());
        assertEquals(OK, done(host.call("TimeMango", "download", "image", "back.png", POOL), 1).last().getStatus());
        assertEquals("image", read(ext(Environment.DIRECTORY_ALARMS + "/bgm_image", "back.png")));
        assertEquals(OK, done(host.call("TimeMango", "download", "icon", "i.png", POOL), 1).last().getStatus());
        assertEquals("icon", read(ext(Environment.DIRECTORY_ALARMS + "/bgm_icon", "i.png")));

        // A missing object answers ERROR, while an unknown category such as video gets no answer
        // at all, checked after a short sleep and idle.
        assertEquals(ERR, done(host.call("TimeMango", "download", "music", "none.mp3", POOL), 1).last().getStatus());
        Host.Calls other = host.call("TimeMango", "download", "video", "song.mp3", POOL);
        Thread.sleep(100);
        Host.idle();
        assertEquals(0, other.size());
    }

    @Test
    public void download1AnswersAtOnceThenCallsThePageFunction() throws Exception {
        object("timemango", "bgm/music/song.mp3", "song");
        // download1 answers OK at once, before the transfer, and later runs the named page
        // function wrapped as eval(name()).
        Host.Calls c = host.call("TimeMango", "download1", "music", "song.mp3", POOL, "onSongReady");
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());
        assertTrue(Host.await(() -> "eval(onSongReady());".equals(host.lastJs()), 5000));
        assertEquals("song", read(ext(Environment.DIRECTORY_ALARMS + "/bgm", "song.mp3")));

        // A failed transfer runs onDownLoadError() instead of the named function.
        host.call("TimeMango", "download1", "music", "none.mp3", POOL, "onSongReady");
        assertTrue(Host.await(() -> "onDownLoadError();".equals(host.lastJs()), 5000));
    }

    @Test
    public void voiceDownloadsGoToTheVoiceFolderOfTheSettingOrTheGivenCode() throws Exception {
        object("timemangovoice", "voice/u1/a.mp3", "a");
        String tmv = Environment.DIRECTORY_ALARMS + "/TimeMango";
        // download_voice builds the local path TimeMango/<language>/<voice code>/<name> from the
        // two settings stored in setUp.
        Host.Calls c = done(host.call("TimeMango", "download_voice", "voice/u1/a.mp3", "a.mp3", POOL), 1);
        assertEquals(OK, c.last().getStatus());
        assertEquals("a", read(ext(tmv, "ko_KR/Seoyeon/a.mp3")));

        // download_voice_with_code takes the language and voice code as arguments instead of
        // reading the stored ones.
        c = done(host.call("TimeMango", "download_voice_with_code", "voice/u1/a.mp3", "en_US", "Joanna", "b.mp3", POOL), 1);
        assertEquals(OK, c.last().getStatus());
        assertEquals("a", read(ext(tmv, "en_US/Joanna/b.mp3")));

        // A missing voice object answers ERROR with either action.
        assertEquals(ERR, done(host.call("TimeMango", "download_voice", "voice/u1/none.mp3", "n.mp3", POOL), 1).results.get(0).getStatus());
        assertEquals(ERR, done(host.call("TimeMango", "download_voice_with_code", "voice/none.mp3", "en_US", "Joanna", "n.mp3", POOL), 1).results.get(0).getStatus());

        // delete_voice removes the local copy under the setting's folder only, and answers OK either way.
        assertEquals(OK, host.call("TimeMango", "delete_voice", "voice/u1/a.mp3", "a.mp3", POOL).last().getStatus());
        assertFalse(ext(tmv, "ko_KR/Seoyeon/a.mp3").exists());
        // The object in the bucket is left in place.
        assertTrue(new File(s3, "timemangovoice/voice/u1/a.mp3").exists());
        assertEquals(OK, host.call("TimeMango", "delete_voice", "voice/u1/a.mp3", "a.mp3", POOL).last().getStatus());
    }

    @Test
    public void downloadTempAnswersTheCachePath() throws Exception {
        object("timemangovoice", "tmp/t.mp3", "temp");
        // downloadTemp saves into the external cache folder and answers with that file's path as
        // its message.
        Host.Calls c = done(host.call("TimeMango", "downloadTemp", "tmp/t.mp3", "t.mp3", POOL), 1);
        File f = new File(ctx.getExternalCacheDir(), "t.mp3");
        assertEquals(OK, c.last().getStatus());
        assertEquals(f.getPath(), c.last().getStrMessage());
        assertEquals("temp", read(f));

        assertEquals(ERR, done(host.call("TimeMango", "downloadTemp", "tmp/none.mp3", "n.mp3", POOL), 1).last().getStatus());
    }
}
