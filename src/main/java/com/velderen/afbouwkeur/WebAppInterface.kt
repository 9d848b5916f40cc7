/*
 * Exposes methods that page JavaScript calls through the WebView bridge, forwarding each to the
 * MainActivity or to the camera and location managers held by its web chrome client.
 */
package com.velderen.afbouwkeur

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

class WebAppInterface(private val context: Context, private val webView: WebView) {

    /**
     * Construction fails unless the context is a MainActivity, and the activity's webChromeClient
     * must already be set, since the managers are read once here.
     */
    private val activity = context as MainActivity
    private val client = activity.webChromeClient
    private val locationManager = client.locationManager
    private val cameraManager = client.cameraManager

    @JavascriptInterface
    fun showWebView() {
        activity.showWebView()
    }

    @JavascriptInterface
    fun checkCameraPermission() {
        // Bridge calls arrive on a background thread, so post moves the work onto the WebView's
        // thread.
        webView.post {
            cameraManager.checkPermission()
        }
    }

    @JavascriptInterface
    fun requestCameraPermission() {
        webView.post {
            cameraManager.requestPermission()
        }
    }

    @JavascriptInterface
    fun checkLocationPermission() {
        Log.d("WebAppInterface", "check location permission")
        // Unlike the other permission calls, this one runs directly on the bridge thread.
        locationManager.checkPermission();
    }

    @JavascriptInterface
    fun requestLocationPermission() {
        webView.post {
            locationManager.requestPermission()
        }
    }

    @JavascriptInterface
    fun openAppSettings(showWarning: Boolean = false) {
        activity.showApplicationSettings(showWarning)
    }
}
