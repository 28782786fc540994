/*
 * Callback through which LocationUpdater hands each non-null location and its time to a listener.
 */
package com.prirerio.android.sdk.payment.location;

public interface IOnLocationUpdater {
    void onLocationUpdate(LocationModel locationModel);
}
