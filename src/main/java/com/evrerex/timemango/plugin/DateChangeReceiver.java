package com.evrerex.timemango.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-enters the alarm time table after the date, the time or the time zone changes, as the boot
 * path does.
 */
public class DateChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmUtil.file_log(context, "DateChangeReceiver::onReceive() " + intent.getAction());
        AlarmUtil.reEnterTimeTable(context);
    }
}
