/* A stand-in for Google Play services' fused location, which needs the Play services app on a phone:
 * receives each fix. */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
