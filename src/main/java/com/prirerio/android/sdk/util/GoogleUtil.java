/*
 * Reports whether Google Play services are usable on this device, checked against the activity
 * given at construction.
 */
package com.prirerio.android.sdk.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleUtil {

    private final Activity activity;

    public GoogleUtil(Activity activity) {
        this.activity = activity;
    }

    public boolean isGooglePlayServicesAvailable() {
        // Only SUCCESS counts, so a missing, outdated or disabled install gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }
}
