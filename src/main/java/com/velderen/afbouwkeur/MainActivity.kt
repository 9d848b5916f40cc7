/*
 * Hosts one WebView that loads an environment-specific URL, exposes a JavaScript bridge named
 * "Android", and hands chrome handling, camera and location to AfbouwkeurWebClient. Lifecycle and
 * activity-result callbacks are forwarded to the WebView and to the client's managers. Permission
 * results are routed by request code to the matching manager. The activity also supplies the
 * settings dialogs that the managers call back into. onCreate must assign the lateinit
 * webChromeClient before any override uses it.
 */
package com.velderen.afbouwkeur

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.webkit.WebSettings.LOAD_NO_CACHE
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.velderen.afbouwkeur.PermissionsManager.Companion.PermissionRequest

class MainActivity : AppCompatActivity() {

    lateinit var webChromeClient: AfbouwkeurWebClient

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Falls back to the default handling only when the web client returns false for the
        // result.
        if (!webChromeClient.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        // Back moves through WebView history unless the current URL contains "menu". On those
        // pages, or when there is no history, the activity's default back runs.
        val canNavigateBack = findViewById<WebView>(R.id.webview).url
            .indexOf("menu", 0) < 0

        when (findViewById<WebView>(R.id.webview).canGoBack() && canNavigateBack) {
            true -> findViewById<WebView>(R.id.webview).goBack()
            false -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webview)
        webChromeClient = AfbouwkeurWebClient(
            this,
            webView
        )
        //initialize single webview
        setUpWebView()
    }

    override fun onResume() {
        findViewById<WebView>(R.id.webview).onResume()
        super.onResume()
        webChromeClient.onResume()
        // Every resume re-runs both permission checks, which fire the managers' granted or denied
        // callbacks again.
        webChromeClient.cameraManager.checkPermission()
        webChromeClient.locationManager.checkPermission()
    }

    override fun onPause() {
        findViewById<WebView>(R.id.webview).onPause()
        // onResume starts them again while isRequesting is set.
        webChromeClient.locationManager.stopLocationUpdates()
        super.onPause()
    }

    private fun setUpWebView() {

        val url = when (Config.environment) {
            Env.Local -> resources.getString(R.string.local_app_url)
            Env.Beta -> resources.getString(R.string.acceptance_app_url)
            Env.Production -> resources.getString(R.string.app_url)
            Env.Development -> resources.getString(R.string.development_app_url)
        }
            .plus("?t=${System.currentTimeMillis()}")

        // In every environment except Production, the cache is cleared and disabled so content is
        // always fetched fresh.
        if (Config.environment != Env.Production) {
            Log.d("Mode", "${Config.environment}")
            WebView.setWebContentsDebuggingEnabled(false)
            findViewById<WebView>(R.id.webview).clearCache(true)
            findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(false)
            findViewById<WebView>(R.id.webview).settings.cacheMode = LOAD_NO_CACHE
        }

        findViewById<WebView>(R.id.webview).webChromeClient = webChromeClient
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        // Starts fully transparent; fadeIn animates alpha to 1 over 1000 ms when showWebView runs.
        findViewById<WebView>(R.id.webview).alpha = 0f
        // Page scripts reach WebAppInterface through the global name "Android".
        findViewById<WebView>(R.id.webview).addJavascriptInterface(
            WebAppInterface(this, findViewById(R.id.webview)),
            "Android"
        )
        findViewById<WebView>(R.id.webview).loadUrl(url)
        Log.d("load url", url)
    }

    fun showWebView() {
        Log.d("MainActivity", "show webview")
        webChromeClient.cameraManager.checkPermission()
        webChromeClient.locationManager.checkPermission()
        fadeIn()
    }

    /**
     * The default argument looks up the activity's WebView, so callers can omit the view.
     */
    fun fadeIn(view: WebView = findViewById(R.id.webview)) {
        view.animate().apply {
            interpolator = DecelerateInterpolator()
            duration = 1000
            alpha(1F)
            start()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d("MainActivity", "handle request permission results")
        // Request codes are PermissionRequest ordinals: CameraAndStorage is 0 and FineLocation is
        // 1. Any other code is ignored, and super is not called.
        when (requestCode) {
            PermissionRequest.FineLocation.ordinal -> {
                webChromeClient.locationManager.handlePermissionResult(grantResults)
                return
            }
            PermissionRequest.CameraAndStorage.ordinal -> {
                webChromeClient.cameraManager.handlePermissionResult(grantResults)
                return
            }
        }
    }

    /**
     * With no warning the app-details screen opens at once. With a warning a dialog asks first,
     * and cancelling re-runs the location permission check.
     */
    fun showApplicationSettings(showWarning: Boolean = false) {
        when {
            showWarning.not() -> {
                openApplicationSettings()
            }
            else -> {
                AlertDialog.Builder(this)
                    .setMessage("De app heeft geen volledige toegang. Camera-, opslag- en locatietoegang zijn vereist om de app te gebruiken.")
                    .setPositiveButton("Instellingen") { _, _ -> openApplicationSettings() }
                    .setNegativeButton("Annuleren") { _, _ ->
                        webChromeClient.locationManager.checkPermission()
                    }
                    .show()
            }
        }
    }

    private fun openApplicationSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", applicationContext.packageName, null)
        }
        startActivity(intent)
    }

    /**
     * Shown by LocationManager when the provider reports no location. Cancelling re-runs
     * checkPermission, which calls the granted or denied callback.
     */
    fun showLocationSettings() {
        AlertDialog.Builder(this)
            .setMessage("Locatieservice niet gevonden. Zet je locatie aan via instellingen.")
            .setPositiveButton("Instellingen") { _, _ ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton("Annuleren") { _, _ ->
                webChromeClient.locationManager.checkPermission()
            }
            .show()
    }
}
