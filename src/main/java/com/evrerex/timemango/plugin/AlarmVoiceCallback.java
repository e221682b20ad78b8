/*
 * Two notifications for voice playback: finished normally, or finished with an error.
 */
package com.evrerex.timemango.plugin;

public interface AlarmVoiceCallback {
    void completePlay();
    void completeError();
}
