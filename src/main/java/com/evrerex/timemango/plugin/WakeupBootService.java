/*
 * A service started at boot that re-registers the app's schedule through
 * AlarmUtil.reEnterTimeTable and then stops itself. On Android O and later, onStartCommand first
 * posts a foreground notification, which is required for the foreground start made by
 * WakeupBootReceiver. onDestroy then leaves the foreground state. The work runs once per start,
 * and START_NOT_STICKY keeps the system from restarting the service after it is killed.
 */
package com.evrerex.timemango.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class WakeupBootService extends Service {

    /**
     * Set to the service in onCreate and replaced by the application context in onStartCommand;
     * onDestroy uses it for the file log.
     */
    private Context context;
    public static String LOG_TAG = "TimeMango";
    boolean bDebug = true;


    @Override
    public void onCreate() {
        super.onCreate();

        l_log("WakeupBootService::onCreate start");
        context = this;
        l_log("WakeupBootService::onCreate end");
    }

    @Override
    public void onStart(Intent intent, int startId) {

        l_log("WakeupBootService::onStart()");
    }

    public void l_log( String _sMsg ) {

        if( bDebug ) {

            Log.d(LOG_TAG, _sMsg );
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(String note){
        l_log("WakeupBootService::startMyOwnForeground start");
        NotificationChannel chan = null;
        context = getApplicationContext();
        // its own channel: re-creating the push channel's id here would lower that channel's importance
        String NOTIFICATION_CHANNEL_ID = "com.evsatix.timemango2.boot_channel";

        int r_id = 0;
        String channelName = "Incoming Calling Service";

        // With IMPORTANCE_NONE here and PRIORITY_MIN on the notification, the foreground notice is
        // kept as quiet as the platform allows.
        chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        try {
            Context appContext = context.createPackageContext(context.getPackageName(), 0);
            // The launcher icon is looked up by name; if the package context cannot be created,
            // r_id stays 0.
            r_id = appContext.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {

            l_log("WakeupBootService::startMyOwnForeground name error");
        }
        l_log("WakeupBootService::startMyOwnForeground r_id=" + r_id+",note="+note);
        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setOngoing(false)
                .setSmallIcon(r_id)
                .setContentTitle(note)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // startForeground needs a non-zero notification id; 4 is the id of this service's
        // notification.
        startForeground(4, notification);
        l_log("WakeupBootService::startMyOwnForeground end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        l_log("WakeupBootService::onStartCommand() start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String note = "Time Mango";
            startMyOwnForeground(note);
        }

        context = getApplicationContext();

        // Runs synchronously on the main thread before stopSelf, so the schedule is re-entered
        // before the service ends.
        AlarmUtil.reEnterTimeTable(context);

        stopSelf();

        l_log("WakeupBootService::onStartCommand() end");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing false removes the foreground state but leaves the notification in place.
            stopForeground(false);
            AlarmUtil.file_log(context, "WakeupBootService::onDestroy() stopForeground");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
