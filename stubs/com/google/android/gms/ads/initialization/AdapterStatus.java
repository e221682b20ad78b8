// Stand-in for Google Mobile Ads' AdapterStatus: the state of one mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    State getInitializationState();

    enum State { NOT_READY, READY }
}
