/*
 * Tests the TimeMango plugin's init, settings and device-information actions by calling them
 * through Host as the page does, with the Korean locale so getNation and the time zone list have a
 * known region. Android services are Robolectric shadows set up per case: ringer mode, active
 * network, overlay and battery settings, installed packages and alarms. Started screens are read
 * from the application's started-activity queue. translate is checked first with no server and
 * then against a local AppServer whose address is stored with setInfo.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import appserver.AppServer;

/** Settings, init and device/app info actions, called through the host as the page calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class Actions1SettingsTest {
    /**
     * Ordinals, because the PluginResult under test reports its status as an int.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERR = PluginResult.Status.ERROR.ordinal();

    Host host;
    Application app;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The application is where started activities, external files and system services are read
        // back.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the next activity started on the application; calling it once beforehand drains earlier
     * starts so the next call sees only the action under test.
     */
    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void initAnswersOnceAndMakesTheBgmFoldersAndPushChannel() throws Exception {
        // init takes a log tag and a debug flag given as a string, and answers once with the
        // callback closed.
        Host.Calls c = host.call("TimeMango", "init", "TMTest", "false");
        assertEquals(1, c.size());
        assertEquals(OK, c.last().getStatus());
        assertFalse(c.last().getKeepCallback());
        // The Calls object is the callback context itself, and init keeps it as
        // TimeMango.connectionCallbackContext.
        assertSame(c, TimeMango.connectionCallbackContext);
        assertEquals("TMTest", AlarmUtil.LOG_TAG);
        assertFalse(AlarmUtil.mDebug);
        // Example: the bgm folder is expected at the app's external files dir plus "Alarms/bgm".
        for (String d : new String[] {"bgm", "bgm_icon", "bgm_image"})
            assertTrue(d, new java.io.File(app.getExternalFilesDir(null), Environment.DIRECTORY_ALARMS + "/" + d).isDirectory());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification channel exists after init.
        assertEquals(1, nm.getNotificationChannels().size());

        // A second init with "true" switches debug on.
        host.call("TimeMango", "init", "TimeMango", "true");
        assertTrue(AlarmUtil.mDebug);
    }

    @Test
    public void setInfoStoresUnderTheKeyAndGetInfoReadsItBack() throws Exception {
        // The second setInfo overwrites the first, so getInfo reads "Joanna" wrapped as
        // {"data":...}.
        assertEquals(OK, host.call("TimeMango", "setInfo", "voice_code", "Seoyeon").last().getStatus());
        host.call("TimeMango", "setInfo", "voice_code", "Joanna");
        Host.Calls get = host.call("TimeMango", "getInfo", "voice_code");
        assertEquals(OK, get.results.get(0).getStatus());
        assertEquals("Joanna", new JSONObject(get.results.get(0).getMessage()).getString("data"));
        // A key never set reads back as an empty data string.
        assertEquals("{\"data\":\"\"}", host.call("TimeMango", "getInfo", "never_set").results.get(0).getMessage());
        // Reading with the value as the key finds nothing, which shows setInfo takes the key first
        // and the value second.
        assertEquals("", AlarmUtil.readSetting(app, "Joanna"));
    }

    @Test
    public void deviceInfoAnswers() throws Exception {
        // The ko-rKR qualifier makes getNation answer "ko_KR".
        assertEquals("ko_KR", host.call("TimeMango", "getNation").last().getStrMessage());

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Pairs of ringer mode and expected answer: silent gives 0, vibrate 1, normal 2.
        int[][] modes = {{AudioManager.RINGER_MODE_SILENT, 0}, {AudioManager.RINGER_MODE_VIBRATE, 1}, {AudioManager.RINGER_MODE_NORMAL, 2}};
        for (int[] m : modes) {
            am.setRingerMode(m[0]);
            assertEquals(String.valueOf(m[1]), host.call("TimeMango", "sound_type").last().getMessage());
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi gives 1, mobile 2, and no active network gives 0.
        int[][] nets = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 2}};
        for (int[] n : nets) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, n[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(String.valueOf(n[1]), host.call("TimeMango", "getNetworkState").last().getMessage());
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("0", host.call("TimeMango", "getNetworkState").last().getMessage());

        // isBeforeMinute answers the static flag as a string.
        AlarmUtil.isBeforeMinute = false;
        assertEquals("false", host.call("TimeMango", "isBeforeMinute").last().getMessage());

        // get_time_zone answers a JSON array of objects; only the presence of Asia/Seoul with a
        // city_name is checked.
        JSONArray zones = new JSONArray(host.call("TimeMango", "get_time_zone").last().getStrMessage());
        boolean seoul = false;
        for (int i = 0; i < zones.length(); i++)
            seoul |= zones.getJSONObject(i).getString("time_zone").equals("Asia/Seoul") && zones.getJSONObject(i).has("city_name");
        assertTrue(seoul);
    }

    @Test
    public void permissionChecksAndSettingsScreens() throws Exception {
        // checkOverlayPermission mirrors the overlay setting as "true" or "false".
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("false", host.call("TimeMango", "checkOverlayPermission").last().getMessage());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true", host.call("TimeMango", "checkOverlayPermission").last().getMessage());

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // checkBatteryOptimizations answers "1" only once the app's own package is exempt.
        assertEquals("0", host.call("TimeMango", "checkBatteryOptimizations").last().getMessage());
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("1", host.call("TimeMango", "checkBatteryOptimizations").last().getMessage());

        assertEquals(OK, host.call("TimeMango", "filePermission").last().getStatus());

        nextStarted();
        // Each action opens its settings screen for the app's own package, in a new task.
        String[][] screens = {{"overlayPermissionIntent", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"openBatteryOptimizations", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"openPermission", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] s : screens) {
            assertEquals(s[0], OK, host.call("TimeMango", s[0]).last().getStatus());
            Intent i = nextStarted();
            assertEquals(s[1], i.getAction());
            assertEquals("package:com.evsatix.timemango2", i.getDataString());
            assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void runOtherAppOpensAnInstalledAppAndRefusesAMissingOne() throws Exception {
        // A package with no launcher activity is refused with ERROR; installing one and
        // registering its launcher intent lets runOtherApp start it.
        assertEquals(ERR, host.call("TimeMango", "runOtherApp", "com.example.none").last().getStatus());

        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.example.other";
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(pi);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.example.other";
        ri.activityInfo.name = "com.example.other.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, ri);

        nextStarted();
        assertEquals(OK, host.call("TimeMango", "runOtherApp", "com.example.other").last().getStatus());
        Intent i = nextStarted();
        assertEquals("com.example.other", i.getComponent().getPackageName());
    }

    @Test
    public void restartAppSchedulesMainActivityAndFinishes() throws Exception {
        // restart_app schedules MainActivity through an AlarmManager PendingIntent and finishes
        // the current activity.
        assertEquals(OK, host.call("TimeMango", "restart_app").last().getStatus());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.evsatix.timemango2.MainActivity", relaunch.getComponent().getClassName());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void translateAsksTheAppServer() throws Exception {
        // The answer comes later from a network request, so await waits up to 5000 ms for one
        // result; with no server address stored it is ERROR.
        Host.Calls none = host.call("TimeMango", "translate", "ko", "en", "좋은 아침");
        assertEquals(ERR, none.await(1, 5000).getStatus());

        // Port 0 lets the server take a free port; its base address is stored as server_address so
        // translate reaches it.
        AppServer s = AppServer.start(0);
        try {
            host.call("TimeMango", "setInfo", "server_address", s.base());
            Host.Calls c = host.call("TimeMango", "translate", "ko", "en", "좋은 아침");
            PluginResult r = c.await(1, 5000);
            assertEquals(OK, r.getStatus());
            assertEquals("good morning", r.getStrMessage());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            s.stop();
        }
    }
}
