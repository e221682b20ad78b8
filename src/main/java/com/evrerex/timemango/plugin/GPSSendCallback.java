package com.evrerex.timemango.plugin;

/**
 * Reports once whether sendGPS reached the server or ended with an error.
 */
public interface GPSSendCallback {
    void completeSend();
    void completeError();
}
