/*
 * Drives the plugin's GPS tracker actions through the Host bridge under Robolectric and checks
 * their effects on the shadowed Android framework. The first test grants fine location and enables
 * the GPS provider, then starts the tracker by action. It builds the recorded service itself,
 * feeds it fixes through the shadow LocationManager and reads the stored fix back with getInfo.
 * After stop, it checks that a later fix no longer replaces the stored one. The second test seeds
 * the shadow ActivityManager's running-service list and checks that isRunningGPSTracker answers by
 * whether the tracker component is in it.
 */
package com.evrerex.timemango.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** The GPS tracker actions of TimeMango, called through the host. */
@RunWith(RobolectricTestRunner.class)
public class Actions2GpsTest {
    /**
     * Status is compared as an ordinal because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /**
     * Builds a GPS-provider fix stamped with the current time; its latitude and longitude are the
     * values later read back through getInfo.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void startGpsTrickerRunsTheTrackerWhichStoresFixesUntilStopped() throws Exception {
        Host host = new Host();
        Application app = host.activity.getApplication();
        // The grant and the enabled provider are set on the application's shadows before the
        // action runs, so the tracker starts under them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        assertEquals(OK, host.call("TimeMango", "start_gps_tricker").last().getStatus());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the intent given to startService and does not run the service,
        // so the test builds it from that same intent and drives create and start by hand.
        ServiceController<GPSTracker> service = Robolectric.buildService(GPSTracker.class, started).create().startCommand(0, 1);
        assertEquals(5, shadowOf(service.get()).getLastForegroundNotificationId());
        shadowOf(lm).simulateLocation(fix(37.5665, 126.978));
        Host.idle();
        // getInfo answers a JSON object whose data field holds the stored value as a string, hence
        // the two parses.
        JSONObject last = new JSONObject(new JSONObject(host.call("TimeMango", "getInfo", "last_location").results.get(0).getMessage()).getString("data"));
        assertEquals(37.5665, last.getDouble("latitude"), 1e-9);
        assertEquals(126.978, last.getDouble("longitude"), 1e-9);

        // stop_gps_tricker must answer OK and record a stop of the tracker component; the service
        // is then destroyed by hand, just as it was created by hand.
        assertEquals(OK, host.call("TimeMango", "stop_gps_tricker").last().getStatus());
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // A fix simulated after destroy must leave the stored location at the first fix, so
        // 37.5665 is still in the answer.
        shadowOf(lm).simulateLocation(fix(35.1796, 129.0756));
        Host.idle();
        assertTrue(host.call("TimeMango", "getInfo", "last_location").results.get(0).getMessage().contains("37.5665"));
    }

    @Test
    public void isRunningGpsTrackerLooksForTheTrackerAmongRunningServices() throws Exception {
        Host host = new Host();
        ActivityManager am = (ActivityManager) host.activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName(host.activity, WakeupBootService.class);
        // Only a different service is listed, so the answer is false; it comes as a string
        // message, not as a status.
        shadowOf(am).setServices(List.of(other));
        assertEquals("false", host.call("TimeMango", "isRunningGPSTracker").last().getMessage());

        ActivityManager.RunningServiceInfo tracker = new ActivityManager.RunningServiceInfo();
        tracker.service = new ComponentName(host.activity, GPSTracker.class);
        // With the tracker component added to the list, the same call answers true.
        shadowOf(am).setServices(List.of(other, tracker));
        assertEquals("true", host.call("TimeMango", "isRunningGPSTracker").last().getMessage());
    }
}
