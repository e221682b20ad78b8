/*
 * Checks the logging, mail, share and debug actions through the Host bridge, reading the files
 * they write under the app's external Documents/log folder and the intents they start. Logs go to
 * per-day files named with a yyyy-MM-dd stamp, so the helpers rebuild the name for today or an
 * earlier day from the current clock. The share test seeds stored settings and dated log files
 * first, because the action writes those settings into today's log and attaches only recent days.
 * The debug test starts a local AppServer, points the plugin at it with setInfo and reads back
 * what test_log posted.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import appserver.AppServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Logs, mail, share and the debug actions of TimeMango, called through the host. */
@RunWith(RobolectricTestRunner.class)
public class Actions2LogTest {
    private static final int OK = PluginResult.Status.OK.ordinal();

    /**
     * Formats the date daysAgo whole days before now; for example, day(2) subtracts 2 × 86400000 =
     * 172800000 ms, and the L suffix keeps the product a long.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /**
     * Resolves name inside the external Documents/log folder, where every asserted log file is
     * looked up.
     */
    private static File log(Context ctx, String name) {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/log"), name);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Robolectric records started activities instead of launching them; this takes the next
     * recorded intent off that list.
     */
    private static Intent nextActivity(Host host) {
        return shadowOf(host.activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void fileLogsAppendToTheDaysFiles() throws Exception {
        Host host = new Host();
        Context ctx = host.activity.getApplicationContext();
        assertEquals(OK, host.call("TimeMango", "file_log", "first").last().getStatus());
        host.call("TimeMango", "file_log", "second");
        // Today's file may already hold earlier lines, so only the last two are checked: a
        // yyyy-MM-dd HH:mm:ss stamp, then " : " and the text.
        String[] lines = read(log(ctx, "tm_log_" + day(0) + ".txt")).split("\n");
        assertTrue(lines[lines.length - 2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : first"));
        assertTrue(lines[lines.length - 1].endsWith(" : second"));

        assertEquals(OK, host.call("TimeMango", "file_log_with_name", "gps", "a fix").last().getStatus());
        host.call("TimeMango", "file_log_with_name", "gps", "another");
        // file_log_with_name writes into name_<date>.txt with the bare text and no stamp, one line
        // per call.
        assertEquals("a fix\nanother\n", read(log(ctx, "gps_" + day(0) + ".txt")));

        // log is only checked to answer OK.
        assertEquals(OK, host.call("TimeMango", "log", "to logcat").last().getStatus());
    }

    @Test
    public void shareViaEmailAttachesTheLastWeeksLogsThroughTheFileProvider() throws Exception {
        Host host = new Host();
        Context ctx = host.activity.getApplicationContext();
        // The stored alarm data, time table and cs_data are set before sharing because the action
        // writes them into today's log.
        host.call("TimeMango", "setInfo", "alarm_data9", "{\"alarm_datas\":[{\"p_id\":1,\"title\":\"wake\"}]}");
        host.call("TimeMango", "setInfo", "time_table", "{\"time_table\":{}}");
        host.call("TimeMango", "setInfo", "cs_data", "cs-123");
        // A file two days old falls within the last week and must be attached; one eight days old
        // must not.
        Files.write(log(ctx, "tm_log_" + day(2) + ".txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(log(ctx, "tm_log_" + day(8) + ".txt").toPath(), "too old".getBytes(StandardCharsets.UTF_8));

        assertEquals(OK, host.call("TimeMango", "shareViaEmail", "my problem").last().getStatus());
        Intent i = nextActivity(host);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, i.getAction());
        assertEquals("my problem", i.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"logs@app.example"}, i.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The intent carries both a new-task flag and a read grant, so the receiving app can open
        // the attached content links.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri u : uris) {
            // Every attachment is a content link of the file provider authority, never a plain
            // file path.
            assertEquals("com.evsatix.timemango2.fileprovider", u.getAuthority());
            names.add(u.getLastPathSegment());
        }
        // Today's file comes first, then the two-day-old one; the eight-day-old file is absent.
        assertEquals(List.of("tm_log_" + day(0) + ".txt", "tm_log_" + day(2) + ".txt"), names);

        // The provider resolves the first link to today's file, which holds what was logged before sharing.
        File today = log(ctx, "tm_log_" + day(0) + ".txt");
        // Querying the link through the content resolver shows the provider maps it back to the
        // real file, with the same name and size in bytes.
        try (Cursor c = ctx.getContentResolver().query(uris.get(0), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(today.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(today.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        String text = read(today);
        // Only the first element of alarm_datas is written, not the whole stored object.
        assertTrue(text.contains(" : {\"p_id\":1,\"title\":\"wake\"}"));
        assertTrue(text.contains(" : {\"time_table\":{}}"));
        assertTrue(text.contains(" : cs-123"));
    }

    @Test
    public void mailToAndOpenWebStartTheirIntents() throws Exception {
        Host host = new Host();
        assertEquals(OK, host.call("TimeMango", "mail_to", "Help", "It rings twice").last().getStatus());
        Intent mail = nextActivity(host);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:contact@app.example"), mail.getData());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It rings twice", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(OK, host.call("TimeMango", "open_web", "https://example.com/help").last().getStatus());
        Intent web = nextActivity(host);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.com/help"), web.getData());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void debugActionsAnswerAndTestLogReachesTheServer() throws Exception {
        // The local server's base() address is what setInfo stores as server_address, so test_log
        // posts there.
        AppServer server = AppServer.start(0);
        try {
            // Records are kept statically, so requests from earlier tests are cleared first.
            AppServer.clearRecords();
            Host host = new Host();
            host.call("TimeMango", "setInfo", "server_address", server.base());
            host.call("TimeMango", "setInfo", "language", "ko_kr");
            assertEquals(OK, host.call("TimeMango", "test_log").last().getStatus());
            // The single post to log/CRadio/run carries a JSON data field, plus the stored
            // language as a separate lang_nat field.
            List<Map<String, String>> sent = AppServer.records("log/CRadio/run");
            assertEquals(1, sent.size());
            JSONObject data = new JSONObject(sent.get(0).get("data"));
            assertEquals(1, data.getInt("type"));
            assertEquals("android", data.getString("os"));
            assertEquals("ko_kr", sent.get(0).get("lang_nat"));

            // test_weather and mediation_test are only checked to answer OK.
            assertEquals(OK, host.call("TimeMango", "test_weather").last().getStatus());
            assertEquals(OK, host.call("TimeMango", "mediation_test").last().getStatus());
        } finally {
            server.stop();
        }
    }
}
