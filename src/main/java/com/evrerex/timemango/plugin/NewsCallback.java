package com.evrerex.timemango.plugin;

/**
 * Reports the progress of a news or stock reading: the list loaded, each item read, downloads and
 * the end of the reading.
 */
public interface NewsCallback {
    void onStartNews();
    void onReadNews(int index, String title);
    void onEndNews();
    void onLoaded(int count);
    void onDownComplete(int index, int count);
    void onError();
}
