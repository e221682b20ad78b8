/*
 * Tests the TimeMango file actions by calling them through Host. Covered are unzipping bundled and
 * downloaded voice packs into Documents/voice, downloads from AppServer into the voice folder, the
 * cache and Documents, per-folder existence checks, moving cache files, posting text for audio,
 * and device media lists. setUp starts a new server on a free port and stores language ko_KR and
 * voice_code Seoyeon. These two settings choose the ko_KR/Seoyeon subfolder that save_voice and
 * move_from_to_voice write into. The docs, tmv and cache helpers build expected paths under the
 * app's external folders, and stub reads the bytes that downloads are compared with. tearDown
 * stops the server.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import appserver.AppServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Voice files, downloads and folders: TimeMango actions called through the host against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Actions2FilesTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERR = PluginResult.Status.ERROR.ordinal();

    private AppServer server;
    private Host host;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so base() differs between tests and is always read from
        // the current instance.
        server = AppServer.start(0);
        host = new Host();
        ctx = host.activity.getApplicationContext();
        host.call("TimeMango", "setInfo", "language", "ko_KR");
        host.call("TimeMango", "setInfo", "voice_code", "Seoyeon");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Expected paths under the app's external Documents folder, where voice packs are unpacked and
     * file_download saves.
     */
    private File docs(String rel) {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), rel);
    }

    /**
     * Expected paths under Alarms/TimeMango, the root for saved voices and the relative paths of
     * check_voice_file.
     */
    private File tmv(String rel) {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/TimeMango"), rel);
    }

    private File cache(String rel) {
        return new File(ctx.getExternalCacheDir(), rel);
    }

    /**
     * Reads the bytes from stubs/data/files that a download from the same relative path is
     * expected to match.
     */
    private static byte[] stub(String rel) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/data/files", rel));
    }

    private static void write(File f, String text) throws Exception {
        // Parent folders are created first because Files.write does not create them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes each entry's own name as its content, so an extracted file shows which entry it came
     * from.
     */
    private static void zip(File f, String... entries) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                z.putNextEntry(new ZipEntry(e));
                z.write(e.getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
    }

    /** Stands in for the platform's media store: answers a cursor of the row for uri, of no rows for others. */
    private static void media(Uri uri, String[] columns, Object... row) {
        // Registering under the MediaStore authority makes the resolver's queries for media URIs
        // reach this provider instead of the platform's.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            // Projection, selection, arguments and sort order are ignored; the cursor always has
            // the columns given to media.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { 
                MatrixCursor c = new MatrixCursor(columns);
                // Only the registered URI gets the row; any other URI gives an empty cursor rather
                // than null.
                if (u.equals(uri)) c.addRow(row);
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    private String msg(Host.Calls c) {
        return c.last().getMessage();
    }

    @Test
    public void checkBaseVoiceUnzipsTheBundledVoiceAndCheckFolderSeesIt() throws Exception {
        // checkFolder answers the strings "true" and "false" in the message, not a status.
        assertEquals("false", msg(host.call("TimeMango", "checkFolder", "ko_KR")));
        // Unpacks the bundled asset into Documents/voice, giving ko_KR/world.csv and the Seoyeon
        // time clips.
        assertEquals(OK, host.call("TimeMango", "checkBaseVoice", "voice_ko_kr.zip").last().getStatus());
        assertTrue(docs("voice/ko_KR/world.csv").isFile());
        assertTrue(docs("voice/ko_KR/Seoyeon/time/32m.mp3").length() > 0);
        assertEquals("true", msg(host.call("TimeMango", "checkFolder", "ko_KR")));
        // checkFolder also accepts nested paths below the voice folder.
        assertEquals("true", msg(host.call("TimeMango", "checkFolder", "ko_KR/Seoyeon/time")));
        assertEquals("false", msg(host.call("TimeMango", "checkFolder", "en_US")));
        // A missing asset is only logged.
        assertEquals(OK, host.call("TimeMango", "checkBaseVoice", "voice_xx.zip").last().getStatus());
    }

    @Test
    public void unzipFileExtractsADownloadedZipIntoVoiceSkippingHiddenFiles() throws Exception {
        // The .DS_Store entry is the hidden file that must not be extracted.
        zip(docs("dl.zip"), "en_US/Joanna/time/1m.mp3", "en_US/.DS_Store", "en_US/string.csv");
        // An empty second argument extracts the entries straight into Documents/voice.
        assertEquals(OK, host.call("TimeMango", "unzip_file", "dl.zip", "").last().getStatus());
        // Content equal to the entry name confirms that the file came from that entry.
        assertEquals("en_US/Joanna/time/1m.mp3", new String(Files.readAllBytes(docs("voice/en_US/Joanna/time/1m.mp3").toPath()), StandardCharsets.UTF_8));
        assertTrue(docs("voice/en_US/string.csv").isFile());
        assertFalse(docs("voice/en_US/.DS_Store").exists());

        zip(docs("sub.zip"), "Mizuki/a.mp3");
        // The prefix ja_JP/ is put in front of each entry path, so Mizuki/a.mp3 lands in
        // voice/ja_JP.
        assertEquals(OK, host.call("TimeMango", "unzip_file", "sub.zip", "ja_JP/").last().getStatus());
        assertTrue(docs("voice/ja_JP/Mizuki/a.mp3").isFile());

        assertEquals(ERR, host.call("TimeMango", "unzip_file", "none.zip", "").last().getStatus());
        // An entry whose path climbs above the target folder makes the action answer ERROR and
        // writes nothing outside it.
        zip(docs("evil.zip"), "../../evil.txt");
        assertEquals(ERR, host.call("TimeMango", "unzip_file", "evil.zip", "").last().getStatus());
        assertFalse(docs("evil.txt").exists());
    }

    @Test
    public void saveVoiceDownloadsIntoTheVoiceFolderOfTheSettings() throws Exception {
        // The file name and URL are given; the target folder ko_KR/Seoyeon comes from the stored
        // settings.
        Host.Calls c = host.call("TimeMango", "save_voice", "hello.wav", server.base() + "files/voice/hello.wav");
        File f = tmv("ko_KR/Seoyeon/hello.wav");
        assertEquals(OK, c.last().getStatus());
        // Both the success and the failure answer keep the callback open.
        assertTrue(c.last().getKeepCallback());
        assertEquals(f.getPath(), c.last().getStrMessage());
        assertArrayEquals(stub("voice/hello.wav"), Files.readAllBytes(f.toPath()));

        // A URL for which the server has no file answers ERROR.
        c = host.call("TimeMango", "save_voice", "x.wav", server.base() + "files/none.wav");
        assertEquals(ERR, c.last().getStatus());
        assertTrue(c.last().getKeepCallback());
        // A name that climbs out of the folder is refused with ERROR, and no file appears at
        // Alarms/TimeMango/x.wav.
        c = host.call("TimeMango", "save_voice", "../../x.wav", server.base() + "files/voice/hello.wav");
        assertEquals(ERR, c.last().getStatus());
        assertFalse(tmv("x.wav").exists());
    }

    @Test
    public void saveVoiceTempFileDownloadsIntoTheCache() throws Exception {
        Host.Calls c = host.call("TimeMango", "save_voice_temp_file", "t.wav", server.base() + "files/voice/hello.wav");
        // This action answers from another thread, so the test waits up to 5 s for the first
        // result.
        assertNotNull(c.await(1, 5000));
        assertEquals(OK, c.last().getStatus());
        assertEquals(cache("t.wav").getPath(), c.last().getStrMessage());
        assertArrayEquals(stub("voice/hello.wav"), Files.readAllBytes(cache("t.wav").toPath()));

        c = host.call("TimeMango", "save_voice_temp_file", "n.wav", server.base() + "files/none.wav");
        assertNotNull(c.await(1, 5000));
        assertEquals(ERR, c.last().getStatus());
        // A name that leaves the cache folder is refused with ERROR.
        c = host.call("TimeMango", "save_voice_temp_file", "../n.wav", server.base() + "files/voice/hello.wav");
        assertNotNull(c.await(1, 5000));
        assertEquals(ERR, c.last().getStatus());
    }

    @Test
    public void fileDownloadSavesIntoDocumentsAndReportsPercent() throws Exception {
        Host.Calls c = host.call("TimeMango", "file_download", "sample.txt", server.base() + "files/sample.txt");
        assertNotNull(c.await(1, 5000));
        assertEquals(OK, c.last().getStatus());
        assertEquals(docs("sample.txt").getPath(), c.last().getStrMessage());
        assertArrayEquals(stub("sample.txt"), Files.readAllBytes(docs("sample.txt").toPath()));
        // The last progress report sent to the web view is 100 percent.
        assertEquals("downloaderDidReceiveDataPersent(100);", host.lastJs());

        c = host.call("TimeMango", "file_download", "none.txt", server.base() + "files/none.txt");
        assertNotNull(c.await(1, 5000));
        assertEquals(ERR, c.last().getStatus());
    }

    @Test
    public void saveVoiceInitResetsTheDownloadStateAndAnswersItsOwnCall() throws Exception {
        // init opens a callback that already holds one result; save_voice_init must answer on its
        // own call and leave init's count at 1.
        Host.Calls init = host.call("TimeMango", "init", "TimeMango", "false");
        // Non-empty values are set first so the resets to null and 0 can be seen.
        AlarmUtil.vocie_url = "http://x/";
        AlarmUtil.cus_downloadID = 7;
        Host.Calls c = host.call("TimeMango", "save_voice_init");
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());
        assertEquals(1, init.size());
        assertNull(AlarmUtil.vocie_url);
        assertEquals(0, AlarmUtil.cus_downloadID);
    }

    @Test
    public void clearDownLoadFileRemovesTheDownload() throws Exception {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The download is queued through the system DownloadManager so that clear_down_load_file
        // has an id to remove.
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(server.base() + "files/sample.txt")));
        assertTrue(dm.query(new DownloadManager.Query().setFilterById(id)).moveToFirst());
        assertEquals(OK, host.call("TimeMango", "clear_down_load_file", id).last().getStatus());
        // After clearing, a query by that id finds no row.
        assertFalse(dm.query(new DownloadManager.Query().setFilterById(id)).moveToFirst());
    }

    @Test
    public void checkActionsLookInTheirOwnFolders() throws Exception {
        // check_music_file looks in Alarms/bgm, so the same name is not found by
        // check_back_image_file.
        write(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_ALARMS + "/bgm"), "m.mp3"), "m");
        write(tmv("ko_KR/Seoyeon/v.mp3"), "v");
        write(cache("t.mp3"), "t");
        assertEquals("true", msg(host.call("TimeMango", "check_music_file", "m.mp3")));
        assertEquals("false", msg(host.call("TimeMango", "check_back_image_file", "m.mp3")));
        // check_voice_file resolves paths from Alarms/TimeMango itself, not from the settings
        // subfolder, so a bare name is false.
        assertEquals("false", msg(host.call("TimeMango", "check_voice_file", "v.mp3")));
        assertEquals("true", msg(host.call("TimeMango", "check_voice_file", "ko_KR/Seoyeon/v.mp3")));
        assertEquals("false", msg(host.call("TimeMango", "check_temp_file", "m.mp3")));
        assertEquals("true", msg(host.call("TimeMango", "check_temp_file", "t.mp3")));
        assertEquals("true", msg(host.call("TimeMango", "check_music_url", "file://" + cache("t.mp3").getPath())));
        assertEquals("false", msg(host.call("TimeMango", "check_music_url", "file://" + cache("n.mp3").getPath())));
    }

    @Test
    public void moveFromToVoiceMovesACacheFileIntoTheVoiceFolders() throws Exception {
        write(cache("t1.mp3"), "one");
        // The file moves from the cache into tmv/ko_KR/Seoyeon, taken from the settings, and the
        // cache copy is gone.
        Host.Calls c = host.call("TimeMango", "move_from_to_voice", "t1.mp3", "one.mp3");
        assertEquals(tmv("ko_KR/Seoyeon/one.mp3").getPath(), c.last().getStrMessage());
        assertEquals("one", new String(Files.readAllBytes(tmv("ko_KR/Seoyeon/one.mp3").toPath()), StandardCharsets.UTF_8));
        assertFalse(cache("t1.mp3").exists());

        write(cache("t2.mp3"), "two");
        // The with_path variant uses the given relative path under Alarms/TimeMango and ignores
        // the settings.
        c = host.call("TimeMango", "move_from_to_voice_with_path", "t2.mp3", "en_US/Joanna/two.mp3");
        assertEquals(tmv("en_US/Joanna/two.mp3").getPath(), c.last().getStrMessage());
        assertTrue(tmv("en_US/Joanna/two.mp3").isFile());

        // A missing temp file still answers OK with the destination.
        c = host.call("TimeMango", "move_from_to_voice", "none.mp3", "n.mp3");
        assertEquals(OK, c.last().getStatus());
        assertFalse(tmv("ko_KR/Seoyeon/n.mp3").exists());
    }

    @Test
    public void saveTempFilePostsToTheSpeechServerAndSavesTheAudio() throws Exception {
        // The text holds an ampersand and Korean characters, so the request body must carry both
        // intact.
        JSONObject p = new JSONObject().put("server_ver", "1").put("text", "좋은 아침 & 안녕").put("name", "Seoyeon")
                .put("languageCode", "ko-KR").put("ssmlGender", "FEMALE");
        // The answer is the cache file name google_tts.mp3, not a full path.
        Host.Calls c = host.call("TimeMango", "save_temp_file", server.base() + "tts", p);
        assertEquals(OK, c.last().getStatus());
        assertEquals("google_tts.mp3", c.last().getStrMessage());
        byte[] b = Files.readAllBytes(cache("google_tts.mp3").toPath());
        // Only the first four bytes are checked; the server's audio starts with RIFF even though
        // the file is named .mp3.
        assertEquals("RIFF", new String(b, 0, 4, StandardCharsets.ISO_8859_1));

        p.put("text", "");
        // Empty text reports failure as the message string error rather than through the status.
        assertEquals("error", host.call("TimeMango", "save_temp_file", server.base() + "tts", p).last().getStrMessage());
    }

    @Test
    public void getMusicListAsksForReadPermissionAndListsDeviceAudio() throws Exception {
        // One audio row is offered at the external content URI with a 180000 ms duration.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION}, 7, "Artist", "Song", "/sdcard/Music/song.mp3", "song.mp3", 180000);

        // Granted in the dialog: the list comes on the waiting call.
        Host.Calls c = host.call("TimeMango", "getMusicList");
        // Without the read permission, the action asks for it and leaves the call waiting.
        assertEquals(0, c.size());
        ShadowActivity.PermissionsRequest req = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, req.requestedPermissions);
        // Granting in the dialog delivers the list on that waiting call.
        host.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        JSONObject song = new JSONArray(c.last().getStrMessage()).getJSONObject(0);
        assertEquals("7", song.getString("id"));
        assertEquals("Artist", song.getString("artist"));
        assertEquals("Song", song.getString("name"));
        assertEquals("file:///sdcard/Music/song.mp3", song.getString("url"));
        assertEquals("180000", song.getString("length"));
        assertEquals("device", song.getString("type"));

        // Denied: an error; already granted: the list at once.
        Host other = new Host();
        Host.Calls denied = other.call("TimeMango", "getMusicList");
        req = shadowOf(other.activity).getLastRequestedPermission();
        other.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(ERR, denied.last().getStatus());
        // Once the app holds the permission, the action answers with the list at once, without a
        // dialog.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(1, new JSONArray(other.call("TimeMango", "getMusicList").last().getStrMessage()).length());
    }

    @Test
    public void getRingToneListMapsTitlesToUris() throws Exception {
        // Ringtones come from the internal content URI, not the external one.
        media(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY}, 3, "Bell", "bell");
        Host.Calls c = host.call("TimeMango", "getRingToneList");
        assertEquals(OK, c.last().getStatus());
        JSONObject list = new JSONObject(c.last().getStrMessage());
        // Each title maps to the internal URI followed by /_ID, here /3.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/3", list.getString("Bell"));
    }

    @Test
    public void getGpsFileAnswersTheStoredFixesOrNothing() throws Exception {
        // With no stored fixes, the answer is an empty string.
        assertEquals("", host.call("TimeMango", "getGPSFile").last().getStrMessage());
        // Each file_gps call adds its line followed by a newline, in call order.
        AlarmUtil.file_gps(ctx, "1&37.5&126.9&5&2024-1-2 7:0:00");
        AlarmUtil.file_gps(ctx, "1&0&0&6&2024-1-3 7:0:00");
        assertEquals("1&37.5&126.9&5&2024-1-2 7:0:00\n1&0&0&6&2024-1-3 7:0:00\n",
                host.call("TimeMango", "getGPSFile").last().getStrMessage());
    }
}
