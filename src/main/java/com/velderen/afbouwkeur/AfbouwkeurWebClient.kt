/*
 * Bridges a WebView page to native Android features. It answers JavaScript confirm dialogs, fills
 * file inputs from the camera or a file chooser, and forwards location and camera permission
 * outcomes to handler functions on window.afbouwkeur in the page. Choosing Camera opens the
 * still-image camera and sets a flag, so the next onResume opens the file chooser with the params
 * saved in onShowFileChooser. The chooser's result goes through handleActivityResult, which hands
 * the picked URIs to the saved callback once and then clears the callback and params. On each
 * onResume, location updates restart if the location manager is still requesting.
 */
package com.velderen.afbouwkeur

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class AfbouwkeurWebClient(private val activity: MainActivity, private val webView: WebView) : WebChromeClient() {
    /**
     * Each of the three callbacks is passed as a function reference. A grant starts updates and
     * tells the page, and each fix is forwarded to the page as coordinates.
     */
    val locationManager: LocationManager = LocationManager(activity, ::handleLocationAuthorization, ::handleLocationAuthorizationDenied, ::handleLocationUpdate)
    val cameraManager: CameraManager = CameraManager(activity, ::handleCameraAuthorization, ::handleCameraAuthorizationDenied)

    /**
     * Holds the pending request from onShowFileChooser until handleInputFile answers it. A null
     * value means no file input is waiting.
     */
    private var fileInputCallback: ValueCallback<Array<Uri>>? = null
    private var fileInputParams: FileChooserParams? = null
    private var fileChooserResults: Array<Uri>? = null
    // Set when the camera is opened, so the file chooser is shown once the app returns
    private var doOpenFileChooserOnResume: Boolean = false

    /**
     * Turns a value into a JavaScript string literal for the script built below, so 52.1 becomes
     * "52.1" with the quotes included.
     */
    private fun quoteWrap(string: String): String {
        return "\"$string\""
    }

    // Calls the function on the page's bridge object only if both the bridge and the function exist
    private fun evaluateJavascript(function: String, arguments: String = "", bridgeInterface: String = "window.afbouwkeur") {
        // For handleLocationUpdate with arguments "52.1","4.3", the script becomes
        // if(window.afbouwkeur &&
        // window.afbouwkeur.handleLocationUpdate){window.afbouwkeur.handleLocationUpdate("52.1","4.3")}.
        val functionToCall = arrayOf(bridgeInterface, function).joinToString(".")
        val functionCall = "$functionToCall(" + arguments + ")"
        val script = arrayOf("if(${bridgeInterface} && ${functionToCall}){", functionCall, "}").joinToString("")

        Log.d("WebClient.evaluateJavascript", "function to call ${functionToCall}")
        Log.d("WebClient.evaluateJavascript", "invoker ${functionCall}")
        Log.d("WebClient.evaluateJavascript", "script ${script}")

        // Posting queues the evaluation on the WebView's thread, whichever thread the location or
        // permission callback came from.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    public fun onResume() {
        if (doOpenFileChooserOnResume) {
            // The flag is cleared before the chooser opens, so a later resume does not open the
            // chooser a second time.
            doOpenFileChooserOnResume = false
            openFileChooser()
        }

        if (locationManager.isRequesting) {
            locationManager.startLocationUpdates()
        }
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // OK confirms, while both the cancel button and closing the dialog cancel. Either way the
        // page's confirm() receives true or false.
        AlertDialog.Builder(view?.context).setMessage(message)
            .setPositiveButton("OK", object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    if (result != null) {
                        result.confirm()
                    }
                }
        }).setNeutralButton("cancel", object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (result != null) {
                    result.cancel()
                }
            }
        }).setOnCancelListener { result?.cancel() }.show()

        // Returning true means this dialog answers the JsResult, so the page waits for OK, cancel
        // or the dialog being closed.
        return true
    }

    /**
     * Returning true means this class now owns filePathCallback and must answer it. Annuleren and
     * closing the dialog answer it with null.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
        val pictureSelectorOptions = arrayOf<CharSequence>("Camera", "Gallerij", "Annuleren")

        fileInputCallback = filePathCallback
        fileInputParams = fileChooserParams

        AlertDialog.Builder(activity).setItems(pictureSelectorOptions, object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, optionIndex: Int) {
                when (optionIndex) {
                    0 -> {
                        // The camera is started without asking for a result, so no photo comes
                        // back here. The chooser that opens on return lets the user pick the new
                        // picture.
                        doOpenFileChooserOnResume = true
                        openDefaultCamera()
                    }
                    1 -> openFileChooser()
                    else -> { dialog.dismiss(); filePathCallback?.onReceiveValue(null); }
                }
            }
        }).setOnCancelListener { filePathCallback?.onReceiveValue(null) }.show()

        return true
    }

    private fun openDefaultCamera() {
        val cameraIntent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
        activity.startActivity(cameraIntent)
    }

    private fun openFileChooser() {
        // The params are null once handleInputFile has answered, or when no file input is pending.
        // In either case no chooser is launched.
        if (fileInputParams == null) { return }

        val chooserIntent = fileInputParams!!.createIntent()
        // The result should come back through handleActivityResult under inputFileRequestCode.
        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        activity.startActivityForResult(chooserIntent, inputFileRequestCode)
    }

    private fun handleLocationAuthorization() {
        Log.d("WebClient", "location permission!")
        // Updates start before the page is told, so the page can expect fixes to follow its
        // handler.
        locationManager.startLocationUpdates()
        evaluateJavascript("handleLocationAuthorization")
    }

    private fun handleLocationAuthorizationDenied() {
        Log.d("WebClient", "location denied...")
        evaluateJavascript("handleLocationAuthorizationDenied")
    }

    private fun handleLocationUpdate(location: Location) {
        Log.d("WebClient", "location update " + location.latitude + ", " + location.longitude)
        // At latitude 52.1 and longitude 4.3, the page's handler is called with the two strings
        // "52.1" and "4.3".
        val coordinates = arrayOf(quoteWrap(location.latitude.toString()), quoteWrap(location.longitude.toString())).joinToString(",")
        evaluateJavascript("handleLocationUpdate", coordinates)
    }

    private fun handleCameraAuthorization() {
        Log.d("WebClient", "camera permission!")
        evaluateJavascript("handleCameraAuthorization")
    }

    private fun handleCameraAuthorizationDenied() {
        Log.d("WebClient", "camera denied...")
        evaluateJavascript("handleCameraAuthorizationDenied")
    }

    private fun handleInputFile(resultCode: Int, intent: Intent?) {
        // This local array shadows the field. On a cancelled pick it stays empty, so the page gets
        // an empty array rather than null.
        var fileChooserResults = arrayOf<Uri>()

        if (resultCode == Activity.RESULT_OK && intent != null) {
            // Multiple picks arrive as ClipData, a single pick as the data string; both are
            // appended, the data string only when ClipData does not hold it already.
            if (intent.getClipData() != null) {
                var clipData: ClipData? = intent.getClipData()
                if (clipData != null) {

                    for (index in 0 until clipData.getItemCount()) {
                        Log.d("clip data", "${clipData.getItemAt(index).getUri()}")
                        fileChooserResults += clipData.getItemAt(index).getUri()
                    }
                }
            }

            if (intent.getDataString() != null && Uri.parse(intent.getDataString()) !in fileChooserResults) {
                fileChooserResults += Uri.parse(intent.getDataString())
            }
        }

        // The callback is cleared after its single use, so a second result for the same input
        // cannot call it again.
        this.fileChooserResults = fileChooserResults
        fileInputCallback?.onReceiveValue(fileChooserResults)
        fileInputCallback = null
        fileInputParams = null
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // With no pending file input, false is returned so the caller can handle the result some
        // other way.
        if (fileInputCallback == null) { return false }

        when (requestCode) {
            inputFileRequestCode -> {
                handleInputFile(resultCode, intent)
                return true
            }
        }

        return false
    }

    companion object {
        /**
         * Tags the chooser launch so handleActivityResult can tell its result apart from other
         * requests.
         */
        const val inputFileRequestCode: Int = 1
    }
}
