/*
 * Drives MainActivity as its launcher would start it and checks what the app says back to the
 * page. Each test first calls launch, because controller, activity and webView are only set there.
 * The test then plays the page through page, or plays the system through Robolectric shadows such
 * as dialogs, permission results and activity results. sentToPage collects the scripts the app
 * evaluates, and the test compares them with strings built by call.
 * ShadowAlertDialog.getLatestAlertDialog gives the newest dialog, and each nextStartedActivity or
 * nextStartedActivityForResult read takes that intent off the queue.
 */
package com.velderen.afbouwkeur

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * The jobs of the app, each run from MainActivity as its launcher starts it. The page's part is
 * played through the interface registered as "Android"; what the app tells the page is read from
 * the JavaScript it hands the WebView.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Looked up again on each use from what the activity registered under "Android", so it always
     * follows the live WebView; the cast throws if something else is registered there.
     */
    private val page get() = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface

    /**
     * Permissions are granted before the activity is built, so checks made while it is created and
     * resumed already see them; setup runs create, start and resume.
     */
    private fun launch(vararg granted: String) {
        shadowOf(application).grantPermissions(*granted)
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        webView = activity.findViewById(R.id.webview)
        // Drains the startup scripts so that a test's own expectations count only what its actions
        // cause.
        sentToPage()
    }

    /** Runs the main looper's due tasks one at a time and returns each script sent to the page. */
    private fun sentToPage(): List<String> {
        val sent = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        // One task at a time rather than idle(), because the shadow keeps only the last evaluated
        // script and a later task would overwrite an earlier one unseen.
        while (!looper.isIdle) {
            val before = shadowOf(webView).lastEvaluatedJavascript
            looper.runOneTask()
            // Compared by reference, not by text, so two equal scripts from separate tasks both
            // count when they are different objects; a task that evaluates several scripts adds
            // only its last.
            shadowOf(webView).lastEvaluatedJavascript.let { if (it !== before) sent += it }
        }
        return sent
    }

    /**
     * Arguments go in verbatim: call("handleLocationUpdate", "\"52.1\",\"5.3\"") ends in
     * window.afbouwkeur.handleLocationUpdate("52.1","5.3").
     */
    private fun call(function: String, arguments: String = "") =
        "if(window.afbouwkeur && window.afbouwkeur.$function){window.afbouwkeur.$function($arguments)}"

    @Test
    fun launchLoadsTheEnvironmentsUrlHiddenWithTheBridgeRegistered() {
        launch()
        // The whole URL must match: the escaped configured URL, then ?t= with one or more digits,
        // a value that can differ on each load.
        val url = Regex.escape(activity.getString(R.string.acceptance_app_url)) + "\\?t=\\d+"
        assertTrue(shadowOf(webView).lastLoadedUrl.matches(Regex(url)))
        // The page starts invisible; only showWebView fades it in.
        assertEquals(0f, webView.alpha)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
    }

    @Test
    fun showWebViewReportsBothPermissionStatesAndFadesInOverOneSecond() {
        // Camera and storage are granted but location is not, so the expected order is camera
        // authorized, then location denied.
        launch(CAMERA, READ_EXTERNAL_STORAGE)
        page.showWebView()
        assertEquals(listOf(call("handleCameraAuthorization"), call("handleLocationAuthorizationDenied")), sentToPage())
        assertEquals(1000L, webView.animate().duration)
        // The animation lasts 1000 ms, so advancing the clock by one second lets alpha reach 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f, webView.alpha)
    }

    @Test
    fun cameraPermissionResultsTellThePageOrOpenTheAppSettings() {
        launch()
        page.checkCameraPermission()
        assertEquals(listOf(call("handleCameraAuthorizationDenied")), sentToPage())
        page.requestCameraPermission()
        sentToPage()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA, READ_EXTERNAL_STORAGE), request.requestedPermissions)
        val answer = { results: IntArray ->
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            sentToPage()
        }
        // Both granted gives authorization, one denial gives denied, and an empty result, as from
        // an interrupted request, also gives denied.
        assertEquals(listOf(call("handleCameraAuthorization")), answer(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)))
        assertEquals(listOf(call("handleCameraAuthorizationDenied")), answer(intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED)))
        assertEquals(listOf(call("handleCameraAuthorizationDenied")), answer(intArrayOf()))
        // With a rationale due for storage and both results denied, the page gets no script; the
        // app details settings screen opens instead.
        shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true)
        assertEquals(listOf<String>(), answer(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED)))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun grantedLocationIsReportedAndEachFixReachesThePageOnce() {
        launch(ACCESS_FINE_LOCATION)
        // Location is already granted, so authorization is reported without a request being made.
        page.requestLocationPermission()
        assertEquals(listOf(call("handleLocationAuthorization")), sentToPage())
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.1; longitude = 5.3 }
        val gps = shadowOf(application.getSystemService(LocationManager::class.java))
        gps.simulateLocation(fix)
        // Latitude and longitude reach the page as quoted strings.
        assertEquals(listOf(call("handleLocationUpdate", "\"52.1\",\"5.3\"")), sentToPage())
        controller.pause()
        // Each later location is moved forward in elapsed realtime, by 10 s and then 20 s, so it
        // is newer than the one before. While paused, nothing reaches the page.
        gps.simulateLocation(Location(fix).apply { latitude = 52.2; elapsedRealtimeNanos += 10_000_000_000 })
        assertEquals(listOf<String>(), sentToPage())
        controller.resume()
        // Resuming reports both permission states again; those scripts are drained here so that
        // only the location update is compared.
        sentToPage()
        gps.simulateLocation(Location(fix).apply { latitude = 52.3; elapsedRealtimeNanos += 20_000_000_000 })
        // Exactly one script after pause and resume shows that updates are registered once, not
        // doubled.
        assertEquals(listOf(call("handleLocationUpdate", "\"52.3\",\"5.3\"")), sentToPage())
    }

    @Test
    fun anEmptyLocationPermissionResultIsADenial() {
        launch()
        page.requestLocationPermission()
        sentToPage()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION), request.requestedPermissions)
        // Both arrays are empty, and this still counts as a denial.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        assertEquals(listOf(call("handleLocationAuthorizationDenied")), sentToPage())
    }

    @Test
    fun withLocationOffTheSettingsDialogShowsAndItsButtonsWork() {
        // Location is switched off before launch, so the dialog appears during startup.
        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        launch(ACCESS_FINE_LOCATION)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Locatieservice niet gevonden. Zet je locatie aan via instellingen.", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissing with the negative button still reports authorization, because the permission
        // is granted.
        assertEquals(listOf(call("handleLocationAuthorization")), sentToPage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sentToPage()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.action)
        val settingsScreen = ComponentName("com.android.settings", "com.android.settings.LocationSettings")
        shadowOf(application.packageManager).addActivityIfNotPresent(settingsScreen)
        // The filter has only the action and the DEFAULT category, so the intent resolves with
        // MATCH_DEFAULT_ONLY only if it carries no data and no other category.
        shadowOf(application.packageManager).addIntentFilterForActivity(settingsScreen, IntentFilter(settings.action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        assertNotNull(application.packageManager.resolveActivity(settings, PackageManager.MATCH_DEFAULT_ONLY))
    }

    /** Plays a file input on the page: the app gets the WebView's callback and params. */
    private fun chooseFile(option: Int): MutableList<Array<Uri>?> {
        // Collects each value the app passes to the file callback; null means no files were
        // chosen.
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true means the app keeps the callback and must answer it later.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { answers += it }, params))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Camera", "Gallerij", "Annuleren"), shadowOf(dialog).items.map { it.toString() })
        // Item 0 is Camera, 1 is Gallerij and 2 is Annuleren; a negative option cancels the dialog
        // as the back key would.
        if (option < 0) dialog.cancel() else shadowOf(dialog).clickOnItem(option)
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    @Test
    fun galleryHandsThePickedFilesToThePage() {
        launch()
        val answers = chooseFile(1)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertTrue(chooser.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = listOf("content://media/1", "content://media/2", "content://media/3").map(Uri::parse)
        val result = Intent().setData(picked[2])
        // The answer expected is picked[0], picked[1], picked[2], so the clip items come first and
        // the data URI follows.
        result.clipData = ClipData.newRawUri(null, picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result)
        assertEquals(listOf(picked), answers.map { it!!.toList() })
        val single = chooseFile(1)
        // When the data URI equals the only clip item, the page gets that URI once.
        val one = Intent().setData(picked[0]).apply { clipData = ClipData.newRawUri(null, picked[0]) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, one)
        assertEquals(listOf(listOf(picked[0])), single.map { it!!.toList() })
    }

    @Test
    fun aCancelledPickAnswersEmptyAndAnnulerenOrBackAnswersNoFilesAtOnce() {
        launch()
        val cancelled = chooseFile(1)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick answers with an empty array, not null.
        assertEquals(listOf(0), cancelled.map { it!!.size })
        chooseFile(1)
        // Finishes this pick so that its callback is answered before the next chooser opens.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(null), chooseFile(2))
        assertEquals(listOf(null), chooseFile(-1))
        // Annuleren and back answer null at once and start no activity.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun cameraStartsTheStillImageCameraAndTheChooserOpensOnResume() {
        launch()
        chooseFile(0)
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Only the camera is started at first; the file chooser waits.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Resuming opens the GET_CONTENT chooser under inputFileRequestCode.
        controller.pause().resume()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        assertEquals(AfbouwkeurWebClient.inputFileRequestCode, chooser.requestCode)
    }

    @Test
    fun confirmDialogConfirmsOnOkAndCancelsOnCancelOrBack() {
        launch()
        var confirmed: Boolean? = null
        // The result records the outcome when confirm is called on it.
        val ok = JsResult { confirmed = it.result }
        assertTrue(shadowOf(webView).webChromeClient.onJsConfirm(webView, null, "Verwijderen?", ok))
        assertEquals("Verwijderen?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sentToPage()
        assertEquals(true, confirmed)
        val cancel = JsResult { }
        shadowOf(webView).webChromeClient.onJsConfirm(webView, null, "Verwijderen?", cancel)
        // The neutral button cancels the result, as does cancelling the dialog further down.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        sentToPage()
        assertTrue(shadowOf(cancel).wasCancelled())
        val back = JsResult { }
        shadowOf(webView).webChromeClient.onJsConfirm(webView, null, "Verwijderen?", back)
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        sentToPage()
        assertTrue(shadowOf(back).wasCancelled())
    }

    @Test
    fun backGoesBackInHistoryExceptOnTheMenu() {
        launch()
        // With two history entries, back calls goBack once and the activity stays open.
        shadowOf(webView).pushEntryToHistory("http://localhost:8082/")
        shadowOf(webView).pushEntryToHistory("http://localhost:8082/werk")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // On the menu URL, back finishes the activity; the goBack count stays at 1.
        webView.loadUrl("http://localhost:8082/menu")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun openAppSettingsOpensTheDetailsOrWarnsFirst() {
        launch()
        // false starts the details screen for this package at once; true only shows a dialog,
        // whose negative button reports location denied.
        page.openAppSettings(false)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", application.packageName, null), settings.data)
        page.openAppSettings(true)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(listOf(call("handleLocationAuthorizationDenied")), sentToPage())
    }

    @Test
    fun resumeReportsBothPermissionStatesAgain() {
        launch(ACCESS_FINE_LOCATION)
        controller.pause().resume()
        // After resume, camera is denied and location is granted, in that order; the resume also
        // reaches the WebView.
        assertEquals(listOf(call("handleCameraAuthorizationDenied"), call("handleLocationAuthorization")), sentToPage())
        assertTrue(shadowOf(webView).wasOnResumeCalled())
    }
}
