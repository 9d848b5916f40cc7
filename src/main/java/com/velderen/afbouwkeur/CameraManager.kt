/*
 * Checks and requests camera and external-storage read permission as a pair, and reports the
 * outcome through the optional callbacks passed to PermissionsManager. checkPermission only
 * reports the current state. requestPermission reports success at once or asks the system for both
 * permissions under the CameraAndStorage request code. handlePermissionResult then reads the grant
 * array in request order. When either permission still has a rationale to show, it sends the user
 * to the app settings instead of calling the denial callback.
 */
package com.velderen.afbouwkeur

import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velderen.afbouwkeur.PermissionsManager.Companion.PermissionRequest

class CameraManager(private val activity: MainActivity, onAuthorization: (() -> Unit)? = null, onAuthorizationDenied: (() -> Unit)? = null) : PermissionsManager(onAuthorization, onAuthorizationDenied) {
    private val cameraPermissionValue = android.Manifest.permission.CAMERA
    private val storagePermissionValue = android.Manifest.permission.READ_EXTERNAL_STORAGE

    private fun getCameraPermission(): Int {
        return ContextCompat.checkSelfPermission(activity, cameraPermissionValue)
    }

    private fun getStoragePermission(): Int {
        return ContextCompat.checkSelfPermission(activity, storagePermissionValue)
    }

    /**
     * Never prompts the user. If either permission is missing, the denial callback is called.
     */
    override fun checkPermission() {
        Log.d("CameraManager", "check permission")

        val cameraPermission = getCameraPermission()
        val storagePermission = getStoragePermission()

        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            onAuthorization?.invoke()
        } else {
            onAuthorizationDenied?.invoke()
        }
    }

    override fun requestPermission() {
        Log.d("CameraManager", "request permission")

        val cameraPermission = getCameraPermission()
        val storagePermission = getStoragePermission()

        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            Log.d("CameraManager", "permission granted")
            onAuthorization?.invoke()
        } else {
            // The enum's ordinal serves as the request code, and both permissions are asked for in
            // one dialog.
            ActivityCompat.requestPermissions(activity, arrayOf(cameraPermissionValue, storagePermissionValue), PermissionRequest.CameraAndStorage.ordinal)
        }
    }

    override fun handlePermissionResult(grantResults: IntArray) {
        // An empty array, which Android delivers when the request is interrupted, counts as a
        // denial.
        if (grantResults.size == 0) { onAuthorizationDenied?.invoke(); return }

        // Indexes follow the request order: camera, then storage.
        val allGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
        val doShowCameraRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermissionValue)
        val doShowStorageRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, storagePermissionValue)

        // Checks run in this order: full grant first, then the camera rationale, then the storage
        // rationale. For example, camera granted and storage refused with a rationale opens the
        // settings and calls neither callback.
        when {
            allGranted -> onAuthorization?.invoke()
            doShowCameraRationale -> {
                Log.d("CameraManager", "camera permission denied previously")
                activity.showApplicationSettings()
            }
            doShowStorageRationale -> {
                Log.d("CameraManager", "storage permission denied previously")
                activity.showApplicationSettings()
            }
            else -> onAuthorizationDenied?.invoke()
        }
    }
}
