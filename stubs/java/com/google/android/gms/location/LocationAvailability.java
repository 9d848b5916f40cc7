/* A stand-in for Google Play services' fused location, which needs the Play services app on a phone:
 * whether location is on. */
package com.google.android.gms.location;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
