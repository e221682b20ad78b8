/*
 * Playback notifications: background music started or completed, play list completed, and error.
 */
package com.evrerex.timemango.plugin;

public interface AlarmUtilCallback {
    void startBGM();
    void completeBGM();
    void completePlayList();
    void error();
}
