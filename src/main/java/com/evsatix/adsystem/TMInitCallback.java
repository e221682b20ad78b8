/*
 * Callback reporting success or failure of an operation.
 */
package com.evsatix.adsystem;

public interface TMInitCallback {
    void onSuccess();
    void onError();
}
