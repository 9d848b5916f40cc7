/*
 * Defines the shared permission contract of check, request and result handling with two optional
 * callbacks; the enum ordinals serve as permission request codes.
 */
package com.velderen.afbouwkeur

abstract class PermissionsManager(
    var onAuthorization: (() -> Unit)? = null,
    var onAuthorizationDenied: (() -> Unit)? = null
) {
    companion object {
        enum class PermissionRequest {
            CameraAndStorage,
            FineLocation
        }
    }
    abstract fun checkPermission()
    abstract fun requestPermission()
    abstract fun handlePermissionResult(grantResults : IntArray)
}
