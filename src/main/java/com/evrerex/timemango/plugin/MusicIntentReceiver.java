package com.evrerex.timemango.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps AlarmUtil.isHeadSet up to date when a headset is plugged in or pulled out, so the volume
 * rules see the current state.
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            AlarmUtil.isHeadSet = intent.getIntExtra("state", 0) == 1;
            AlarmUtil.l_log("MusicIntentReceiver::onReceive() isHeadSet=" + AlarmUtil.isHeadSet);
        }
    }
}
