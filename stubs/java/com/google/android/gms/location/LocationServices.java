/* A stand-in for Google Play services' fused location, which needs the Play services app on a phone:
 * hands out a client that works through the phone's own android.location.LocationManager. */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
