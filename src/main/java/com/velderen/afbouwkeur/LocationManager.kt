/*
 * Wraps the fused location provider behind the PermissionsManager contract. checkPermission and
 * requestPermission report the fine-location permission through the onAuthorization and
 * onAuthorizationDenied callbacks. After startLocationUpdates, high-accuracy fixes arrive on the
 * main looper and are passed to onLocationUpdate. MainActivity sends permission results with the
 * FineLocation request code to handlePermissionResult and calls stopLocationUpdates on pause.
 */
package com.velderen.afbouwkeur

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.velderen.afbouwkeur.PermissionsManager.Companion.PermissionRequest

class LocationManager(
    private val activity: MainActivity,
    onAuthorization: (() -> Unit)? = null,
    onAuthorizationDenied: (() -> Unit)? = null,
    private var onLocationUpdate: ((Location) -> Unit)? = null
) :
    PermissionsManager(onAuthorization, onAuthorizationDenied) {

    private val fineLocationPermissionValue = Manifest.permission.ACCESS_FINE_LOCATION
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationRequest: LocationRequest? = null
    /**
     * Set to true by startLocationUpdates; nothing in this class sets it back to false.
     */
    var isRequesting = false

    /**
     * Null results are dropped, and only the batch's lastLocation is forwarded, so intermediate
     * fixes in one result are never delivered.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            Log.d("LocationManager", "handle location result ${locationResult.toString()}")
            locationResult?.let {
                handleLocationUpdate(it.lastLocation)
            }
        }
    }

    /**
     * Builds a request with a 5000 ms interval by default and high-accuracy priority; the safe
     * call yields null if create() returns null.
     */
    private fun createLocationRequest(intervalMillis: Long = 5000): LocationRequest? {
        Log.d("LocationManager", "create location request")
        return LocationRequest.create()?.apply {
            interval = intervalMillis
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    fun startLocationUpdates() {
        isRequesting = true
        // A new client is fetched on every start. This also initializes the lateinit field that
        // stopLocationUpdates checks.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

        // This check is asynchronous: if the provider reports no location, the activity shows its
        // settings dialog, but the registration below still goes ahead.
        fusedLocationClient.locationAvailability.addOnSuccessListener {
            if (!it.isLocationAvailable) {
                activity.showLocationSettings()
            }
        }

        // A last known fix with an accuracy radius of at most 100 m replaces the stored request
        // with a fresh default one. For example, 35 m qualifies and 150 m leaves it unchanged.
        fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
            location?.let {
                Log.d("LocationManager", "got new location")
                if (it.accuracy <= 100) {
                    locationRequest = createLocationRequest()
                }
            }
        }

        // Registration runs immediately without waiting for the two listeners above, and callbacks
        // are delivered on the main thread.
        createLocationRequest()?.also {
            Log.d("LocationManager", "request created")
            locationRequest = it
            fusedLocationClient.requestLocationUpdates(
                it,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    fun stopLocationUpdates() {
        // onPause can run before any start, and reading an uninitialized lateinit client would
        // throw.
        if (::fusedLocationClient.isInitialized) {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    private fun handleLocationUpdate(location: Location?) {
        location?.let {
            onLocationUpdate?.invoke(it)
        }
    }

    private fun getLocationPermission(): Int {
        return ContextCompat.checkSelfPermission(activity, fineLocationPermissionValue)
    }

    override fun checkPermission() {
        Log.d("LocationManager", "check permission")
        // Only reports the current state and never prompts the user.
        when (getLocationPermission()) {
            PackageManager.PERMISSION_GRANTED -> onAuthorization?.invoke()
            else -> onAuthorizationDenied?.invoke()
        }
    }

    override fun requestPermission() {
        Log.d("LocationManager", "request permission")
        when (getLocationPermission()) {
            PackageManager.PERMISSION_GRANTED -> {
                Log.d("LocationManager", "permission granted")
                onAuthorization?.invoke()
            }
            else -> {
                // Prompts the user. The answer comes back through
                // MainActivity.onRequestPermissionsResult with request code FineLocation.ordinal,
                // which is 1.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(fineLocationPermissionValue),
                    PermissionRequest.FineLocation.ordinal
                )
            }
        }
    }

    override fun handlePermissionResult(grantResults: IntArray) {
        // An empty result array, as when the prompt is interrupted, counts as a denial.
        if (grantResults.isEmpty()) {
            onAuthorizationDenied?.invoke()
            return
        }

        // Only the first entry is read because exactly one permission was requested.
        val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
        val shouldShowRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                fineLocationPermissionValue
            )
        // Granted calls onAuthorization. Denied while a rationale may be shown opens app settings
        // directly, with no warning because of the default argument. Denied without a rationale
        // calls onAuthorizationDenied.
        if (granted) {
            onAuthorization?.invoke()
        } else if (shouldShowRationale) {
            Log.d("LocationManager", "location permission denied previously")
            activity.showApplicationSettings()
        } else {
            onAuthorizationDenied?.invoke()
        }
    }
}
