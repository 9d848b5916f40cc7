package com.velderen.afbouwkeur

import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The jobs of the app, each run from MainActivity as its launcher starts it. The page's part is
 * played through the interface registered as "Android"; what the app tells the page is read from
 * the JavaScript it hands the WebView.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val page get() = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface

    private fun launch(vararg granted: String) {
        shadowOf(application).grantPermissions(*granted)
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webview)
        sentToPage()
    }

    /** Runs the main looper's due tasks one at a time and returns each script sent to the page. */
    private fun sentToPage(): List<String> {
        val sent = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            val before = shadowOf(webView).lastEvaluatedJavascript
            looper.runOneTask()
            shadowOf(webView).lastEvaluatedJavascript.let { if (it !== before) sent += it }
        }
        return sent
    }

    private fun call(function: String, arguments: String = "") =
        "if(window.afbouwkeur && window.afbouwkeur.$function){window.afbouwkeur.$function($arguments)}"

    @Test
    fun launchLoadsTheEnvironmentsUrlHiddenWithTheBridgeRegistered() {
        launch()
        val url = Regex.escape(activity.getString(R.string.acceptance_app_url)) + "\\?t=\\d+"
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex(url)))
        assertEquals(0f, webView.alpha)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }
}
