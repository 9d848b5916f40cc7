/* A stand-in for Google Play services' fused location, which needs the Play services app on a phone:
 * one fix handed to a LocationCallback. */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
