package com.velderen.afbouwkeur

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

class LocationClient(private val activity: MainActivity) {
    val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
    var locationRequest: LocationRequest? = createLocationRequest()

    /**
     * intervalMillis is the update interval in milliseconds, so 1000 means one second.
     */
    private fun createLocationRequest(intervalMillis: Long = 1000L): LocationRequest? {
        return LocationRequest.create()?.apply {
            interval = intervalMillis
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }

    init {
        // Runs asynchronously; until this callback fires, or when no last location exists,
        // locationRequest keeps the 1000 ms interval.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null && location.accuracy <= 100) {
                //A sufficiently accurate last known location allows a longer update interval
                locationRequest = createLocationRequest(10000)
            }
        }
    }
}
