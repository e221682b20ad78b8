// Stand-in for InMobi's SdkInitializationListener: error is null on success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
