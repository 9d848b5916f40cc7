package com.velderen.afbouwkeur

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: launches the app as its launcher does, plays the page's first call and prints what
 * the app shows and sends back. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)

        (shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface).showWebView()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("loaded url: " + shadowOf(webView).lastLoadedUrl)
        println("alpha: " + webView.alpha)
        println("last javascript: " + shadowOf(webView).lastEvaluatedJavascript)
    }
}
