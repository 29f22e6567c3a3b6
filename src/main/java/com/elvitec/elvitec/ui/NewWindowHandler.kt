/*
 * Connects a page's JavaScript to native WebView creation. A page calls openNewWindow through the
 * "newWindowHandler" interface, and the request is moved to the main thread. There a fully
 * configured WebView is built, the URL is loaded and the view is handed to the view model, which
 * decides where it is shown. Each new WebView gets its own NewWindowHandler, so the window it
 * shows can open further windows the same way. Its chrome client answers microphone requests from
 * the page with the RECORD_AUDIO runtime permission, and uses the optional launcher to ask the
 * user when the app does not yet have it.
 */
package com.elvitec.elvitec.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.elvitec.elvitec.BuildConfig
import com.elvitec.elvitec.ElvitecApplication
import com.elvitec.elvitec.models.WebViewViewModel
import com.elvitec.elvitec.utils.OrientationHandler
import com.elvitec.elvitec.utils.WebViewBlobHandler

/**
 * JavaScript interface for handling new window requests from JavaScript
 */
class NewWindowHandler(
    private val context: Context,
    private val viewModel: WebViewViewModel,
    private val permissionLauncher: ActivityResultLauncher<String>? = null
) {
    
    /**
     * Called from JavaScript to open a URL in a new window
     * @param url The URL to open in a new window
     */
    @JavascriptInterface
    fun openNewWindow(url: String) {
        // The URL is used exactly as the page passed it, with no checks, both for logging and for
        // loading.
        println("NewWindowHandler: openNewWindow called with URL: $url")
        // Called on the JavaScript bridge thread; WebViews are made and used on the main thread
        (context.applicationContext as ElvitecApplication).runOnMainThread { createNewWindow(url) }
    }

    /**
     * Must run on the main thread, because it constructs the WebView, sets it up and calls loadUrl
     * on it.
     */
    private fun createNewWindow(url: String) {
        // Create a real WebView that will be used as a new window
        val newWebView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowContentAccess = true
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowFileAccessFromFileURLs = false
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // This replaces the whole default user agent, so pages in new windows see only this
            // string and not the usual WebView identifier.
            settings.userAgentString = "Elvitec/1.0"
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            
            // Enable new window support
            settings.setSupportMultipleWindows(true)
            // Lets scripts in the new window call window.open without a user gesture.
            settings.javaScriptCanOpenWindowsAutomatically = true
            
            // Disable zoom and fit content to the view
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            // Together with useWideViewPort, the page is laid out at the width its viewport meta
            // tag asks for and then scaled down to fit the view, which matters here because zoom
            // is switched off.
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            
            // Hardware acceleration
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            
            // Add JavaScript interfaces to new window
            addJavascriptInterface(WebViewBlobHandler(context), "blobDownload")
            // The second argument is the global name the page's script uses, for example
            // window.orientationHandler.
            addJavascriptInterface(OrientationHandler(context), "orientationHandler")
            // The nested handler is given a null launcher, so windows opened from this window deny
            // microphone requests unless RECORD_AUDIO is already granted.
            addJavascriptInterface(NewWindowHandler(context, viewModel, null), "newWindowHandler")
            
            // Set up WebViewClient for the new window
            webViewClient = object : WebViewClient() {
                // Only logs the loaded URL and takes no other action.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    println("New window page finished loading: $url")
                    
                }
            }
            
            // Set up WebChromeClient
            webChromeClient = object : WebChromeClient() {
                // Only audio capture can be granted. If a request asks for both audio and video,
                // it goes to the audio branch and only RESOURCE_AUDIO_CAPTURE is granted, while a
                // request for video alone is denied.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    request?.let { permReq ->
                        when {
                            // Decides on the app's own RECORD_AUDIO runtime permission, checked
                            // against this WebView's context.
                            permReq.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) -> {
                                // Check if we already have the required permissions
                                val permissionState = ContextCompat.checkSelfPermission(this@apply.context, Manifest.permission.RECORD_AUDIO)
                                // When the permission is already held, the request is granted at
                                // once with no prompt.
                                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                                    // We already have the required permissions, grant the request
                                    permReq.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                                } else {
                                    // Store the permission request and launch native permission dialog
                                    viewModel.storePendingPermissionRequest(permReq)
                                    // The request is stored in the view model before the system
                                    // dialog opens. When no launcher was supplied, the elvis
                                    // branch denies the request right away.
                                    permissionLauncher?.launch(Manifest.permission.RECORD_AUDIO) ?: run {
                                        // If no launcher available, deny the request
                                        permReq.deny()
                                    }
                                }
                            }
                            else -> {
                                // For other resource types, deny by default
                                permReq.deny()
                            }
                        }
                    }
                }
            }
            
            // Set background color to black
            setBackgroundColor(android.graphics.Color.BLACK)
            
            // Enable debugging in debug builds
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        }
        
        // Load the URL in the new WebView
        newWebView.loadUrl(url)
        
        // Hand the new WebView to the view model
        viewModel.handleNewWindow(newWebView)
    }
    
}
