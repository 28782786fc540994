/*
 * Tracks the device location for an activity and pushes each fix, stamped with a formatted local
 * time, to one IOnLocationUpdater listener. startLocationUpdater must run first: it stores the
 * activity and listener, seeds a last known location, prepares either a fused request or a single
 * LocationManager fix depending on Google Play Services, and restores a saved Bundle.
 * startLocationUpdates and stopLocationUpdates then register and remove this object with the
 * matching source. Seed, fused and LocationManager locations all pass through onLocationChanged,
 * while GPS status events decide which provider continuous Android updates use.
 */
package com.prirerio.android.sdk.payment.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.GoogleUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Extends the fused LocationCallback and implements the LocationManager listener and GPS status
 * listener, so the same instance can be registered with whichever source is in use.
 */
public class LocationUpdater extends LocationCallback
        implements GpsStatus.Listener, LocationListener {

    private String LOG_TAG = LocationUpdater.class.getSimpleName();

    /**
     * Latest fix from any source. It stays null until a seed location, a callback or a restored
     * Bundle provides one, and while it is null the listener is not called.
     */
    private Location currentLocation;
    /**
     * Local time of the latest fix, as formatted by DateFormat.getTimeInstance. It is set to an
     * empty string when startLocationUpdater finds no seed location.
     */
    private String lastUpdateTime;
    /**
     * Guards singleAndroidLocationUpdate and startLocationUpdates. startLocationUpdater sets it to
     * true, and a value saved in the Bundle can overwrite it.
     */
    private boolean requestingLocationUpdates;

    /**
     * Stays null when the permission check fails or the system service is missing. Start, stop and
     * single-update calls then do nothing, and isLocationEnabled returns false.
     */
    private LocationManager locationManager;
    private GoogleUtil googleUtil;
    private IOnLocationUpdater iOnLocationUpdater;
    private Activity context;

    /**
     * Built only on the Play Services path. startLocationUpdates passes it to the fused client.
     */
    private LocationRequest locationRequest;

    /**
     * Set to true by a GPS first-fix event and cleared when GPS stops. It chooses between the GPS
     * provider and network/passive for continuous Android updates.
     */
    private boolean useGPS;

    /**
     * Passed back into getGpsStatus so the same object is refilled on each event instead of a new
     * one being allocated.
     */
    private GpsStatus mStatus;

    /**
     * Keys that updateValuesFromBundle reads from the saved instance state.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "REQUESTING_LOCATION_UPDATES_KEY";

    private static final String LOCATION_KEY = "LOCATION_KEY";

    private static final String LAST_UPDATED_TIME_STRING_KEY = "LAST_UPDATED_TIME_STRING_KEY";

    /**
     * This check and useGoogleLocation are complements of the same query, so for a given answer
     * only one of the Google and Android branches below runs.
     */
    private boolean useAndroidLocation() {
        return !googleUtil.isGooglePlayServicesAvailable();
    }

    private boolean useGoogleLocation() {
        return googleUtil.isGooglePlayServicesAvailable();
    }

    public void startLocationUpdater(
            Activity context,
            IOnLocationUpdater iOnLocationUpdater,
            Bundle savedInstanceState) {

        googleUtil = new GoogleUtil(context);
        this.context = context;
        this.iOnLocationUpdater = iOnLocationUpdater;

        // Without fine or coarse permission, this returns before locationManager is assigned. That
        // leaves the updater inert, although the context and listener are already stored.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // With no location service, a 0,0 location from a provider named FAKE is delivered to the
        // listener and the rest of setup is skipped. requestingLocationUpdates then stays false.
        if  (locationManager == null) {
            Location loc = new Location("FAKE");
            loc.setLatitude(0);
            loc.setLongitude(0);
            onLocationChanged(loc);
        } else {
            // GpsStatus listeners throw UnsupportedOperationException from Android 12 (API 31) on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locationManager.addGpsStatusListener(this);

            Location location = null;
            List<String> lstr = locationManager.getAllProviders();
            if (lstr != null) {
                if (lstr.contains(LocationManager.GPS_PROVIDER)
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The seed location comes from the GPS provider, falling back to the network
                    // provider and then the passive one.
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location == null && lstr.contains(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (location == null) {
                    if (lstr.contains(LocationManager.PASSIVE_PROVIDER)) {
                        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                }
            }
            // A seed location reaches the listener immediately; without one, the time string is
            // empty.
            if (location != null)
                onLocationChanged(location);
            else
                lastUpdateTime = "";

            // Must be set before singleAndroidLocationUpdate runs, because that method returns
            // early while this flag is false.
            setRequestUpdate(true);

            if (useGoogleLocation()) {
                createGoogleLocationRequest();
            } else if (useAndroidLocation()) {
                singleAndroidLocationUpdate();
            }

            // Runs last so saved values override the seed. A saved false flag makes later
            // startLocationUpdates calls do nothing, and the listener is notified again if a
            // location is known.
            updateValuesFromBundle(savedInstanceState);
        }
    }

    private void setRequestUpdate(boolean requestUpdate) { requestingLocationUpdates = requestUpdate; }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        CLLoggingHelper.verbose(LOG_TAG, "Updating values from bundle");
        if (savedInstanceState != null) {
            // Restore whether location updates are requested.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Restore the last known location.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                currentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            // Restore the last update time.
            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                lastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
           // Runs whenever a Bundle was given, even one without any of the keys. The listener
           // fires only if currentLocation is non-null.
           updateLatLongValue(new LocationModel(currentLocation, lastUpdateTime));
        }
    }

    /**
     * Sets up the fused location request with high accuracy priority and a 5 second
     * update interval.
     */
    private void createGoogleLocationRequest() {
        CLLoggingHelper.verbose(LOG_TAG, "Building createGoogleLocationRequest");
        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        locationRequest.setInterval(5000);

        // Sets the fastest rate for active location updates.
        locationRequest.setFastestInterval(2500);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Sets the maximum time when batched location updates are delivered.
        locationRequest.setMaxWaitTime(1000);
    }

    // One-time update through LocationManager when Google Play Services is not available
    public void singleAndroidLocationUpdate() {
        // Needs a location manager, no Play Services and the request flag set. It picks the first
        // available of GPS (only with fine permission), network and passive, and requests one fix
        // delivered to onLocationChanged on the main looper.
        if (locationManager != null && useAndroidLocation() && requestingLocationUpdates) {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            List<String> lstr = locationManager.getAllProviders();
            if (lstr != null) {
                if (lstr.contains(LocationManager.GPS_PROVIDER)
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
                } else {
                    if (lstr.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
                    } else {
                        if (lstr.contains(LocationManager.PASSIVE_PROVIDER)) {
                            locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, Looper.getMainLooper());
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers this object for continuous updates on the main looper. The fused client uses
     * locationRequest; LocationManager updates use a zero minimum time and a 1 metre minimum
     * distance.
     */
    public void startLocationUpdates() {
        if (locationManager != null && requestingLocationUpdates) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (useGoogleLocation()) {
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

                mFusedLocationClient
                        .requestLocationUpdates(
                                locationRequest,
                                this,
                                Looper.getMainLooper());
            } else if (useAndroidLocation()) {
                // useGPS becomes true only after a GPS first-fix event, so until then network is
                // used, or passive if network is absent.
                if (useGPS) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, this, Looper.getMainLooper());
                } else {
                    List<String> lstr = locationManager.getAllProviders();
                    if (lstr.contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1, this, Looper.getMainLooper());
                    } else if (lstr.contains(LocationManager.PASSIVE_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 1, this, Looper.getMainLooper());
                    }
                }
             }
        }
    }

    /**
     * Passes the location to the listener once a current location is known.
     */
    private void updateLatLongValue(LocationModel locationModel) {
        // Drops the update while no current location is known, so the listener only receives
        // models built from a non-null fix.
        if (currentLocation != null) {
            iOnLocationUpdater.onLocationUpdate(locationModel);
        }
    }

    /**
     * Removes location updates from the fused provider or the LocationManager and
     * unregisters the GPS status listener.
     */
    public void stopLocationUpdates() {
        // Uses the same Play Services check as startLocationUpdates to remove this object from the
        // matching source. The GPS status listener is removed only below API 31, mirroring its
        // registration.
        if (locationManager != null) {
            if (useGoogleLocation()) {
                FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

                mFusedLocationClient.removeLocationUpdates(this);
            } else if (useAndroidLocation()) {
                locationManager.removeUpdates(this);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) locationManager.removeGpsStatusListener(this);
        }
    }

    // from fused


    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the most recent location of a result is forwarded; earlier entries in a batched
        // result are not delivered.
        onLocationChanged(locationResult.getLastLocation());
    }

    // from android
    @Override
    public void onLocationChanged(Location location) {
        // Shared sink for seed, fake, fused and LocationManager locations. It stores the fix,
        // stamps the current local time and notifies the listener when the fix is non-null.
        currentLocation = location;
        lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        updateLatLongValue(new LocationModel(currentLocation, lastUpdateTime));
    }

    /**
     * Provider status and enable/disable events are ignored; isLocationEnabled reads the enabled
     * state when it is asked.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    @SuppressLint("Override")
    public void onGpsStatusChanged(int event) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Refreshes the GPS status by reusing the previous object; the returned status is only
        // stored and is not read elsewhere in this class.
        mStatus = locationManager.getGpsStatus(mStatus);
        switch (event) {

            case GpsStatus.GPS_EVENT_STARTED:
                CLLoggingHelper.verbose(LOG_TAG, "Gps Started");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                // Waits one second after GPS stops, then calls enableGPSConfirmation and logs only
                // if neither the GPS nor the network provider is enabled. useGPS is cleared
                // immediately, before that delayed check runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))) {
                            enableGPSConfirmation();
                            CLLoggingHelper.verbose(LOG_TAG, "Gps Stopped");
                        }
                    }
                }, 1000);

                useGPS = false;
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                CLLoggingHelper.verbose(LOG_TAG, "GPS_EVENT_FIRST_FIX");
                // A first fix only affects later startLocationUpdates calls on the Android path;
                // updates already registered keep their provider.
                useGPS = true;
                break;
        }
    }

    public boolean isLocationEnabled() {
        // True only when the manager exists and GPS or network is enabled, so a passive-only
        // device counts as disabled.
        return locationManager != null &&
                (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private void enableGPSConfirmation() {

    }
}
