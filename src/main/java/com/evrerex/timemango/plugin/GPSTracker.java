/*
 * Keeps a foreground service taking location updates and saves each fix as a JSON latitude and
 * longitude pair in the "last_location" setting. onStartCommand promotes the service to the
 * foreground on Android O and later, then registers this listener once, only for the providers
 * enabled at that moment. onLocationChanged writes every fix through AlarmUtil.writeSetting, and
 * onDestroy removes the listener. The locationManager field also records that registration has
 * already happened.
 */
package com.evrerex.timemango.plugin;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that takes location updates while it runs and stores each fix under the
 * setting "last_location", as AlarmUtil.getLocation does. Updates are removed when it is destroyed.
 */
public class GPSTracker extends Service implements LocationListener {
    /**
     * Null until the first start command and never cleared afterwards, so later start commands do
     * not register the listener a second time.
     */
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmUtil.file_log(this, "GPSTracker::onStartCommand() start");
        // From Android O a started service is expected to call startForeground, so the channel is
        // created first and a minimal notification is shown under id 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmUtil.createPushChannel(this);
            Notification notification = new NotificationCompat.Builder(this, AlarmUtil.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()))
                    .setContentTitle("Time Mango")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(5, notification);
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // A provider that is disabled here is never registered, and onProviderEnabled does
                // nothing, so it gives no fixes while this service instance lives; updates come at
                // most every 60000 ms and 10 m.
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.isProviderEnabled(provider))
                        locationManager.requestLocationUpdates(provider, 60000, 10, this);
                }
            } catch (SecurityException e) {
                // Without location permission requestLocationUpdates throws; the service keeps
                // running with no updates and only logs it.
                AlarmUtil.file_log(this, "GPSTracker::onStartCommand() no permission " + e);
            }
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            // Example: a fix at 37.5, 127.0 is written as {"latitude":37.5,"longitude":127.0}
            // under the same key each time.
            JSONObject latlng = new JSONObject();
            latlng.put("latitude", location.getLatitude());
            latlng.put("longitude", location.getLongitude());
            AlarmUtil.writeSetting(this, latlng.toString(), "last_location");
        } catch (JSONException e) {
            AlarmUtil.log_stack_trace(this, "GPSTracker::onLocationChanged()", e.getStackTrace());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null)
            locationManager.removeUpdates(this);
        AlarmUtil.file_log(this, "GPSTracker::onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }
}
