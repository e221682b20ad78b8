/*
 * Handles the wakeup alarm broadcast. It logs the time the alarm fired, then passes the intent's
 * extras to a new CallAlarmActive, which starts the call.
 */
package com.evrerex.timemango.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WakeupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        AlarmUtil.file_log(context, "WakeupReceiver::onReceive()  start");

        final long currentTimeMillis = new Date().getTime();
        final SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        AlarmUtil.l_log("wakeuptimer expired at " + sdf.format( currentTimeMillis ));

        startCallService(context, intent);
    }

    public void startCallService(Context context, Intent intent) {
        try {
            AlarmUtil.file_log(context, "WakeupReceiver::startCallService() start");

            // The extras may be null if the alarm intent carried none; they are passed on
            // unchanged.
            Bundle bundle = intent.getExtras();

            CallAlarmActive activeCallReceiver = new CallAlarmActive();
            activeCallReceiver.startCall(context, bundle);

            AlarmUtil.file_log(context, "WakeupReceiver::startCallService() end");
        } catch (Exception e) {
            // Any exception is logged here rather than thrown, so onReceive still returns
            // normally.
            AlarmUtil.log_stack_trace(context, "WakeupReceiver::startCallService()", e.getStackTrace());
        }
    }
}
