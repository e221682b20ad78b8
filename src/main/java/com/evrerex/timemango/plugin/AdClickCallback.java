/*
 * Declares three no-argument callbacks for click, error and loaded events.
 */
package com.evrerex.timemango.plugin;

public interface AdClickCallback {
    void onClick();
    void onError();
    void onLoaded();

}
