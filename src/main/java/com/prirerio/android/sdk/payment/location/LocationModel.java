/*
 * Holds a location fix with its arrival time and lets it travel between Android components as a
 * Parcelable. The parcel constructor reads location and then time, in the order writeToParcel
 * writes them, so both sides must change together; CREATOR is the entry the platform uses to
 * rebuild instances.
 */
package com.prirerio.android.sdk.payment.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The last location fix and the time it arrived; a payment sends its coordinates from it.
 */
public class LocationModel implements Parcelable {

    private Location location;
    private String time;

    /**
     * Leaves both fields null until setLocation or the parcel fills them.
     */
    public LocationModel() {
    }

    public LocationModel(Location location, String time) {
        this.location = location;
        this.time = time;
    }

    protected LocationModel(Parcel in) {
        location = in.readParcelable(Location.class.getClassLoader());
        time = in.readString();
    }

    public static final Creator<LocationModel> CREATOR = new Creator<LocationModel>() {
        @Override
        public LocationModel createFromParcel(Parcel in) {
            return new LocationModel(in);
        }

        @Override
        public LocationModel[] newArray(int size) {
            return new LocationModel[size];
        }
    };

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Location is itself Parcelable, so it is nested with the same flags; a null location is
        // written as null and read back as null.
        dest.writeParcelable(location, flags);
        dest.writeString(time);
    }
}
