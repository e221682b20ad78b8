/*
 * Restarts the app's alarm work after the device boots by starting WakeupBootService when the
 * boot-completed broadcast arrives; any other action is only logged. On Android O and later the
 * service is started as a foreground service, which obliges it to call startForeground soon
 * afterwards, as WakeupBootService does in onStartCommand.
 */
package com.evrerex.timemango.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class WakeupBootReceiver extends BroadcastReceiver {


        private static final String LOG_TAG = "TimeMango";

        /**
         * While bDebug is true, l_log writes to Logcat under the TimeMango tag.
         */
        boolean bDebug = true;
        public void l_log( String _sMsg ) {
                if( bDebug ) {
                        Log.d(LOG_TAG, _sMsg );
                }
        }
        @Override
        public void onReceive(Context context, Intent intent) {

                l_log("WakeupBootReceiver::onReceive() start");

                if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                        l_log("WakeupBootReceiver::onReceive() ACTION_BOOT_COMPLETED");
                        Intent intent_wake_boot = new Intent(context, WakeupBootService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent_wake_boot);
                        } else {
                            context.startService(intent_wake_boot);
                        }
                }
                l_log("WakeupBootReceiver::onReceive() end");
        }
}
