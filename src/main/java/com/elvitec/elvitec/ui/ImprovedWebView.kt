/*
 * Hosts a configured Android WebView inside Jetpack Compose and reports its loading state to a
 * WebViewViewModel. ImprovedWebView creates one WebView, hands it to the view model, and shows the
 * view model's current popup WebView instead when there is one. It also draws a back bar, a
 * loading overlay and an error screen, all driven by view-model state. createWebView wires the
 * clients, which move the view model between LOADING, success and ERROR. They also route audio
 * permission requests through an activity-result launcher and create popup WebViews. After each
 * full page load, injectJavaScript adds page-side hooks that call the registered JavaScript
 * interfaces.
 */
package com.elvitec.elvitec.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.elvitec.elvitec.BuildConfig
import com.elvitec.elvitec.R
import com.elvitec.elvitec.models.WebViewError
import com.elvitec.elvitec.models.WebViewState
import com.elvitec.elvitec.models.WebViewViewModel
import com.elvitec.elvitec.utils.OrientationHandler
import com.elvitec.elvitec.utils.WebViewBlobHandler

@Composable
fun ImprovedWebView(
    viewModel: WebViewViewModel,
    modifier: Modifier = Modifier
) {
    // The permission launcher built next sends the user's answer to
    // viewModel.handlePermissionResult, and that launcher is passed into createWebView so the
    // chrome client can start the system prompt.
    val context = LocalContext.current
    
    // Permission launcher for audio access
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        viewModel.handlePermissionResult(isGranted)
    }
    
    // Create WebView instance with viewModel for handling new windows
    val webView = remember {
        // remember without keys builds the WebView once and reuses it on every recomposition, so
        // the first page load in createWebView also happens only once per time this composable
        // enters the composition.
        createWebView(context, viewModel, permissionLauncher)
    }
    
    // Update WebView reference in viewModel
    LaunchedEffect(webView) {
        // Keyed on the remembered WebView, this effect runs once after the first composition
        // rather than on every recomposition.
        viewModel.setWebView(webView)
    }
    
    // Smooth alpha animation for content transitions
    val contentAlpha by animateFloatAsState(
        targetValue = if (viewModel.isWebViewLoaded) 1f else 0f,
        label = "webview_alpha"
    )
    
    // Determine which WebView to show
    val currentWebView = viewModel.currentWebView ?: webView
    
    // Children of this Box are stacked in order, so the loading overlay and error screen declared
    // after the web content are drawn on top of it.
    Box(
        modifier = modifier
    ) {
        // Back button bar above the WebView content
        if (viewModel.canGoBack()) {
            // While back navigation is possible, the 48dp bar sits above the web content in a
            // column; otherwise the web content alone fills the Box. Switching between the two
            // branches creates a new AndroidView, so its factory runs again.
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // The bar has a fixed height of 48dp, and the web content below gets the remaining
                // height through fillMaxSize.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    color = Color.Black
                ) {
                    // Start arrangement keeps the back control at the left edge of the bar.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 8.dp, vertical = 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Back button with right padding to keep text together
                        Row(
                            modifier = Modifier
                                .wrapContentWidth()
                                .fillMaxHeight()
                                .clickable { 
                                    // Goes to standard output, not to the Android log.
                                    println("Back button clicked - going back in navigation stack")
                                    // Only the inner Row is clickable, so taps on the empty part
                                    // of the bar do nothing.
                                    viewModel.goBack()
                                }
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A fixed 20dp icon followed by a 4dp spacer keeps the arrow and the
                            // label visually grouped.
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "Go Back",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White
                            )
                            
                            // Gap between the arrow icon and its label.
                            Spacer(modifier = Modifier.width(4.dp))
                            
                            // The label comes from a string resource, so its text follows the
                            // device locale.
                            Text(
                                text = stringResource(R.string.button_back),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
                
                // WebView content
                AndroidView(
                    factory = { context ->
                        FrameLayout(context).apply {
                            // Initially show the main webView
                            if (currentWebView.parent != null) {
                                (currentWebView.parent as ViewGroup).removeView(currentWebView)
                            }
                            // A View may have only one parent, and addView throws if one is
                            // already set. That is why the WebView is detached first, for example
                            // from the previous branch's FrameLayout when the back bar appears or
                            // disappears.
                            addView(currentWebView)
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .alpha(contentAlpha),
                    update = { frameLayout ->
                        // Swap in the current WebView if it changed
                        val targetWebView = viewModel.currentWebView ?: webView
                        
                        if (frameLayout.childCount > 0 && frameLayout.getChildAt(0) != targetWebView) {
                            // Runs only when the shown child differs from the target, for example
                            // after a popup is stored in viewModel.currentWebView, so
                            // recompositions with an unchanged WebView leave the layout alone.
                            frameLayout.removeAllViews()
                            // The incoming WebView may still be attached to another FrameLayout,
                            // so it is detached before being added here.
                            if (targetWebView.parent != null) {
                                (targetWebView.parent as ViewGroup).removeView(targetWebView)
                            }
                            // The FrameLayout now holds exactly one child, the target WebView.
                            frameLayout.addView(targetWebView)
                        }
                    }
                )
            }
        } else {
            // WebView content
            AndroidView(
                factory = { context ->
                    FrameLayout(context).apply {
                        // Initially show the main webView
                        if (currentWebView.parent != null) {
                            (currentWebView.parent as ViewGroup).removeView(currentWebView)
                        }
                        // Same single-parent rule as in the back-bar branch: the detach above
                        // prevents addView from throwing.
                        addView(currentWebView)
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(contentAlpha),
                update = { frameLayout ->
                    // Swap in the current WebView if it changed
                    val targetWebView = viewModel.currentWebView ?: webView
                    
                    if (frameLayout.childCount > 0 && frameLayout.getChildAt(0) != targetWebView) {
                        // Clears the old WebView before attaching the new one, keeping the
                        // container at a single child.
                        frameLayout.removeAllViews()
                        // Detaching from any other parent first keeps this addView from throwing.
                        if (targetWebView.parent != null) {
                            (targetWebView.parent as ViewGroup).removeView(targetWebView)
                        }
                        // After this the container shows the view model's popup WebView, or the
                        // main WebView when there is none.
                        frameLayout.addView(targetWebView)
                    }
                }
            )
        }
        
        // Loading overlay
        if (viewModel.webViewState == WebViewState.LOADING) {
            // An opaque black box that hides the page completely while LOADING, not just dimming
            // it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The spinner takes its colour from the Material theme's primary colour.
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        
        // Error screen (only for initial load errors)
        if (viewModel.webViewState == WebViewState.ERROR && viewModel.isInitialLoad) {
            // Errors after the initial load leave the last page visible. A missing error value
            // falls back to GENERIC so the screen always has text.
            ErrorScreen(
                error = viewModel.webViewError ?: WebViewError.GENERIC,
                onRetry = { viewModel.retryLoading() }
            )
        }
    }
}

@Composable
private fun ErrorScreen(
    error: WebViewError,
    onRetry: () -> Unit
) {
    // Each WebViewError picks a title and description string resource; the when is exhaustive over
    // the enum, so any new constant must get its own pair here.
    val (title, description) = when (error) {
        WebViewError.NO_CONNECTION -> 
            stringResource(R.string.error_no_internet_title) to 
            stringResource(R.string.error_no_internet_description)
        // A failed DNS lookup is shown to the user with the cannot-connect texts rather than the
        // no-internet ones.
        WebViewError.HOST_LOOKUP -> 
            stringResource(R.string.error_cannot_connect_title) to 
            stringResource(R.string.error_cannot_connect_description)
        WebViewError.TIMEOUT -> 
            stringResource(R.string.error_timeout_title) to 
            stringResource(R.string.error_timeout_description)
        WebViewError.SERVER_ERROR -> 
            stringResource(R.string.error_server_error_title) to 
            stringResource(R.string.error_server_error_description)
        WebViewError.GENERIC -> 
            stringResource(R.string.error_connection_error_title) to 
            stringResource(R.string.error_connection_error_description)
    }
    
    // A full-screen black backdrop that covers the WebView underneath while the error is shown.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The button, title and description are stacked in that order, 24dp apart and centred
        // horizontally.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Retry button
            androidx.compose.material3.Button(
                onClick = onRetry,
                modifier = Modifier
                    .width(120.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                    containerColor = Color.Blue
                )
            ) {
                // Animated arrow
                val infiniteTransition = rememberInfiniteTransition(label = "arrow_rotation")
                // Rotates from 0 to 360 degrees over 1000 ms with linear easing and then restarts
                // from 0, giving one steady full turn per second.
                val rotation by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1000, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart
                    ),
                    label = "arrow_rotation_animation"
                )
                
                // The rotation applies to this text glyph, which serves as the button's only
                // content.
                Text(
                    text = "↓",
                    fontSize = 20.sp,
                    color = Color.White,
                    modifier = Modifier.rotate(rotation)
                )
            }
            
            // Title
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            
            // Description
            Text(
                text = description,
                color = Color.Gray,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        }
    }
}

// MARK: - WebView Creation

private fun createWebView(
    context: Context, 
    viewModel: WebViewViewModel,
    permissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
): WebView {
    // The settings, clients and JavaScript interfaces are all installed inside this apply block
    // before loadUrl at its end, so the first page already uses them.
    return WebView(context).apply {
        // Configure WebView settings
        settings.apply {
            // JavaScript must be on for the scripts from injectJavaScript and for the page to call
            // the registered interfaces.
            javaScriptEnabled = true
            // DOM storage enables the page's localStorage and sessionStorage, which the
            // white-label line of the injected script writes to.
            domStorageEnabled = true
            // File and content URL access are enabled, while the two universal and file-URL
            // cross-access flags below stay off.
            allowFileAccess = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
            // Media may start playing without a user tap.
            mediaPlaybackRequiresUserGesture = false // Allow autoplay
            // Lets a secure page load resources over plain HTTP.
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Replaces the whole default user agent with this fixed string instead of appending to
            // it.
            userAgentString = "Viewer/1.0"
            cacheMode = WebSettings.LOAD_DEFAULT
            
            // Enable multiple windows for popups
            setSupportMultipleWindows(true)
            // Scripts may open windows without a user gesture; together with multiple-window
            // support this makes such calls arrive at onCreateWindow.
            javaScriptCanOpenWindowsAutomatically = true
            
            // Disable zoom controls
            setSupportZoom(false)
            // Pinch zoom and the on-screen zoom controls are both disabled, matching the
            // user-scalable=no viewport meta that the script injects.
            builtInZoomControls = false
            setDisplayZoomControls(false)
            
            // Overview mode plus a wide viewport let the page lay out to its viewport meta width
            // and start zoomed out to fit the screen.
            setLoadWithOverviewMode(true)
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }
        
        // Enable hardware acceleration
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        
        // Set background color
        setBackgroundColor(android.graphics.Color.BLACK)
        
        // Add JavaScript interface for blob downloads
        addJavascriptInterface(WebViewBlobHandler(context), "blobDownload")
        
        // Add JavaScript interface for orientation changes
        addJavascriptInterface(OrientationHandler(context), "orientationHandler")
        
        // Add JavaScript interface for new window handling
        addJavascriptInterface(NewWindowHandler(context, viewModel, permissionLauncher), "newWindowHandler")
        
        // Custom WebViewClient to monitor loading progress and handle blob URLs
        webViewClient = object : WebViewClient() {
            // Called for each navigation of the main WebView. It starts the loading timeout and
            // overlay only when no error is showing, so an error stays on screen until something
            // else changes the state.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Logged to standard output.
                println("WebView page started loading: $url")
                // Only set loading state if we're not already in error state
                if (viewModel.webViewState != WebViewState.ERROR) {
                    viewModel.webViewState = WebViewState.LOADING
                    viewModel.startLoadingTimeout()
                }
            }
            
            // On a full load this injects the scripts, then calls saveDataToLocalStorage, then
            // setLoadingSuccess, in that order. Injection must follow the page load because the
            // scripts patch the loaded document.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A progress value below 100, a null view or an existing ERROR state all take the
                // else branch, which only logs.
                if (view?.progress == 100 && viewModel.webViewState != WebViewState.ERROR) {
                    injectJavaScript(this@apply)
                    viewModel.saveDataToLocalStorage()
                    viewModel.setLoadingSuccess()
                    println("WebView page finished loading successfully: $url")
                } else {
                    println("WebView page finished but may not have loaded completely: $url")
                }
            }
            
            // Returning true stops the WebView from navigating to the URL. A blob: URL is instead
            // read by the injected click hooks and sent to the blobDownload interface.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                
                // Check if this is a blob URL that we need to handle
                if (url?.contains("blob:", ignoreCase = true) == true) {
                    // For blob URLs, we'll handle them via JavaScript
                    return true  // We're handling this URL
                }
                
                // Let the WebView handle other URLs normally
                return false  // Don't override, let WebView handle it
            }
            
            // Only main-frame failures become view-model errors. For example, a failed image
            // request is only logged, and the page stays in its current state.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                
                // Only handle errors for the main frame, not sub-resources (like images)
                if (request?.isForMainFrame == true) {
                    // Maps WebView error codes to display categories: ERROR_CONNECT becomes
                    // NO_CONNECTION, SSL handshake failures, bad URLs and missing files become
                    // SERVER_ERROR, a null error or any other code becomes GENERIC.
                    val errorType = when (error?.errorCode) {
                        WebViewClient.ERROR_HOST_LOOKUP -> WebViewError.HOST_LOOKUP
                        WebViewClient.ERROR_CONNECT -> WebViewError.NO_CONNECTION
                        WebViewClient.ERROR_TIMEOUT -> WebViewError.TIMEOUT
                        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, WebViewClient.ERROR_BAD_URL, WebViewClient.ERROR_FILE_NOT_FOUND -> WebViewError.SERVER_ERROR
                        else -> WebViewError.GENERIC
                    }
                    // When the error or its description is null, the view model still receives a
                    // non-null message.
                    val errorDescription = error?.description?.toString() ?: "Unknown error"
                    
                    println("WebView main frame error: $errorDescription (code: ${error?.errorCode})")
                    // setLoadingError takes both the category for the error screen and the raw
                    // description.
                    viewModel.setLoadingError(errorType, errorDescription)
                } else {
                    // Log but don't handle sub-resource errors (images, scripts, etc.)
                    println("WebView sub-resource error: ${error?.description} (ignoring)")
                }
            }
            
            // Same main-frame filter as onReceivedError: HTTP errors for sub-resources are ignored
            // entirely, without even a log line.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                
                // Only handle HTTP errors for main frame documents
                if (request?.isForMainFrame == true) {
                    // A missing response gives status 0, which falls into the GENERIC branch
                    // below, with the message "HTTP 0: Unknown".
                    val statusCode = errorResponse?.statusCode ?: 0
                    val reasonPhrase = errorResponse?.reasonPhrase ?: "Unknown"
                    
                    // Both 4xx and 5xx map to SERVER_ERROR. For example, 404 yields SERVER_ERROR
                    // with message "HTTP 404: <reason>", while a status outside 400..599 becomes
                    // GENERIC.
                    val errorType = when (statusCode) {
                        in 500..599 -> WebViewError.SERVER_ERROR
                        in 400..499 -> WebViewError.SERVER_ERROR // Treat client errors as server errors for user display
                        else -> WebViewError.GENERIC
                    }
                    
                    // Printed to standard output before the error is stored.
                    println("WebView HTTP error: $statusCode $reasonPhrase")
                    viewModel.setLoadingError(errorType, "HTTP $statusCode: $reasonPhrase")
                }
            }
        }
        
        // Custom WebChromeClient to handle console messages, permissions, and new windows
        webChromeClient = object : WebChromeClient() {
            // Page console output, including the injected scripts' logs, is printed to standard
            // output.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                println("WebView Console: ${consoleMessage?.message()}")
                // Returning true marks the console message as handled.
                return true
            }
            
            // Only audio capture is handled. When the app already holds RECORD_AUDIO, only audio
            // capture is granted even if other resources were requested too. A request without
            // audio capture is denied, and a null request is ignored.
            override fun onPermissionRequest(request: PermissionRequest?) {
                // Handle permission requests (like audio recording)
                request?.let { permissionRequest ->
                    // Handle audio recording permission requests
                    if (permissionRequest.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        // Check if we already have the permission
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // Grant permission to the WebView immediately if we already have it
                            permissionRequest.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            // Store the permission request and trigger the permission launcher
                            viewModel.storePendingPermissionRequest(permissionRequest)
                            // The result comes back asynchronously through the launcher's callback
                            // to handlePermissionResult. That is why the request is stored in the
                            // view model first, before the prompt is shown.
                            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    } else {
                        // Deny other permission requests by default
                        permissionRequest.deny()
                    }
                }
            }
            
            // Runs when the page opens a window, for example through window.open. The new WebView
            // is bound to the request through the message's transport object and then handed to
            // the view model.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Printed to standard output.
                println("WebView: New window request - isDialog: $isDialog, isUserGesture: $isUserGesture")
                
                // Handle new window creation (popups, new tabs, etc.)
                if (resultMsg?.obj != null) {
                    // Create a new WebView to handle the new window
                    val newWebView = WebView(context).apply {
                        // Copy the same settings as the main WebView
                        settings.apply {
                            // The popup repeats the main WebView's settings so pages behave the
                            // same in it; the popup does not call createWebView, so it loads no
                            // base URL of its own.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            allowUniversalAccessFromFileURLs = false
                            allowFileAccessFromFileURLs = false
                            mediaPlaybackRequiresUserGesture = false
                            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            userAgentString = "Viewer/1.0"
                            cacheMode = WebSettings.LOAD_DEFAULT
                            setSupportMultipleWindows(true)
                            javaScriptCanOpenWindowsAutomatically = true
                            setSupportZoom(false)
                            builtInZoomControls = false
                            setDisplayZoomControls(false)
                            setLoadWithOverviewMode(true)
                            useWideViewPort = true
                            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                        }
                        // Hardware layer and, below, the black background match the main WebView.
                        setLayerType(View.LAYER_TYPE_HARDWARE, null)
                        
                        // Add JavaScript interfaces
                        addJavascriptInterface(WebViewBlobHandler(context), "blobDownload")
                        // The same interface names as on the main WebView are registered, because
                        // the injected script looks up window.blobDownload,
                        // window.orientationHandler and window.newWindowHandler by these names.
                        addJavascriptInterface(OrientationHandler(context), "orientationHandler")
                        // The popup's handler is given no permission launcher. No WebChromeClient
                        // is set on the popup, so its console messages, permission requests and
                        // window requests are not routed through the handlers above.
                        addJavascriptInterface(NewWindowHandler(context, viewModel, null), "newWindowHandler")
                        
                        // Set up WebViewClient for the new window
                        webViewClient = object : WebViewClient() {
                            // Unlike the main client, this injects on every page finish without
                            // checking progress or error state, and it never updates the view
                            // model's loading state, so popup loads do not show the loading
                            // overlay or the error screen.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                println("New window page finished loading: $url")
                                // Inject the same JavaScript as the main WebView
                                injectJavaScript(this@apply)
                            }
                            
                            // Same blob rule as the main WebView: any URL containing "blob:" is
                            // not navigated to.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request?.url?.toString()
                                
                                // Case-insensitive substring match, as in the main client.
                                if (url?.contains("blob:", ignoreCase = true) == true) {
                                    return true
                                }
                                return false
                            }
                        }
                    }
                    
                    // Enable remote debugging for the new WebView in debug builds
                    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
                    
                    // Set the new WebView as the transport's WebView
                    newWebView.setBackgroundColor(android.graphics.Color.BLACK)
                    // For onCreateWindow the message object is a WebView.WebViewTransport; the
                    // null check above ensures obj exists before this cast.
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    // The transport must hold the new WebView before the message is sent, because
                    // sending it hands the popup's content to whatever WebView the transport
                    // holds.
                    transport.webView = newWebView
                    // Sends the message back so WebView completes the window creation into
                    // newWebView.
                    resultMsg.sendToTarget()
                    
                    // Store the new WebView reference (replace any existing one)
                    println("WebChromeClient: Calling viewModel.handleNewWindow()")
                    // The composable's update block then swaps this WebView in through
                    // viewModel.currentWebView.
                    viewModel.handleNewWindow(newWebView)
                    // Returning true reports that a window was created.
                    return true
                }
                
                // Printed to standard output.
                println("WebView: New window request failed - no result message")
                // Returning false tells WebView no window was created, so the page's window.open
                // result is null and the injected interceptor's fallback path applies.
                return false
            }
        }
        
        // Enable debugging in debug builds
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        
        // Load initial URL
        loadUrl(viewModel.baseURL)
    }
}

/**
 * Builds one script and runs it in the given WebView. Its first part wraps URL.createObjectURL to
 * remember each Blob for 300000 ms (5 minutes), and forgets it on revokeObjectURL. It also wraps
 * HTMLElement and HTMLAnchorElement click. When an anchor whose href starts with "blob:" is
 * clicked, the remembered blob is read as a data URL. The text after the first comma is the base64
 * payload, which goes to blobDownload.handleDownload with the blob type and a filename. The
 * filename comes from the download attribute, or is 'download_' plus the current time. A
 * downloaded flag keeps each blob from being sent twice.
 */
private fun injectJavaScript(webView: WebView) {
    // The package name picks one sessionStorage whiteLabel assignment in the when below, where the
    // first match wins. The first branch excludes two other substrings, so packages containing
    // those fall through to their own later branches. When no branch matches, an empty string is
    // inserted and nothing is assigned. Before that step, the script adds a viewport meta that
    // disables user scaling: after DOMContentLoaded if the document is still loading, otherwise at
    // once.
    val packageName = webView.context.packageName
    
    // Blob download handling, viewport meta, white label, orientation monitoring and window.open interception
    val javascript = """
        (function() {
    console.log('Blob download handler initialized');
    
    // Store original functions
    const originalCreateObjectURL = URL.createObjectURL;
    const originalRevokeObjectURL = URL.revokeObjectURL;
    const originalClick = HTMLElement.prototype.click;
    
    // Track blob URLs and their intended use
    const blobUrlContexts = new Map();
    
    // Override createObjectURL to track all blob URLs
    URL.createObjectURL = function(blob) {
        const url = originalCreateObjectURL.apply(this, arguments);
        console.log('Blob URL created:', url, 'Type:', blob.type, 'Size:', blob.size);
        
        if (blob instanceof Blob) {
            // Store blob data for potential download
            blobUrlContexts.set(url, {
                blob: blob,
                timestamp: Date.now(),
                downloaded: false
            });
            
            // Clean up old entries after 5 minutes
            setTimeout(() => {
                blobUrlContexts.delete(url);
            }, 300000);
        }
        
        return url;
    };
    
    // Track when blob URLs are revoked
    URL.revokeObjectURL = function(url) {
        console.log('Blob URL revoked:', url);
        blobUrlContexts.delete(url);
        return originalRevokeObjectURL.apply(this, arguments);
    };
    
    // Override click to detect download actions
    HTMLElement.prototype.click = function() {
        console.log('Element clicked:', this.tagName, this.href, this.download);
        
        // Check if this is an anchor with blob URL (with or without download attribute)
        if (this.tagName === 'A' && this.href && this.href.startsWith('blob:')) {
            console.log('Blob link clicked:', this.href);
            const blobContext = blobUrlContexts.get(this.href);
            
            if (blobContext && !blobContext.downloaded) {
                console.log('Processing blob download...');
                // Mark as downloaded to prevent duplicate downloads
                blobContext.downloaded = true;
                
                // Read the blob and send to native handler
                const reader = new FileReader();
                reader.onloadend = function() {
                    const base64data = reader.result.split(',')[1];
                    const filename = this.download || this.getAttribute('download') || 'download_' + Date.now();
                    console.log('Calling handleDownload with filename:', filename, 'type:', blobContext.blob.type);
                    
                    if (window.blobDownload && window.blobDownload.handleDownload) {
                        window.blobDownload.handleDownload(
                            base64data,
                            blobContext.blob.type,
                            filename
                        );
                    } else {
                        console.error('blobDownload interface not available');
                    }
                }.bind(this);
                reader.readAsDataURL(blobContext.blob);
            } else {
                console.log('Blob context not found or already downloaded');
            }
        }
        
        // Call original click
        return originalClick.call(this);
    };
    
    // Also intercept programmatic clicks on anchor elements
    const originalAnchorClick = HTMLAnchorElement.prototype.click;
    HTMLAnchorElement.prototype.click = function() {
        console.log('Anchor clicked programmatically:', this.href, this.download);
        
        // Use the same logic as above
        if (this.href && this.href.startsWith('blob:')) {
            console.log('Programmatic blob link clicked:', this.href);
            const blobContext = blobUrlContexts.get(this.href);
            
            if (blobContext && !blobContext.downloaded) {
                console.log('Processing programmatic blob download...');
                blobContext.downloaded = true;
                
                const reader = new FileReader();
                const filename = this.download || this.getAttribute('download') || 'download_' + Date.now();
                reader.onloadend = function() {
                    const base64data = reader.result.split(',')[1];
                    console.log('Calling handleDownload (programmatic) with filename:', filename, 'type:', blobContext.blob.type);
                    
                    if (window.blobDownload && window.blobDownload.handleDownload) {
                        window.blobDownload.handleDownload(
                            base64data,
                            blobContext.blob.type,
                            filename
                        );
                    } else {
                        console.error('blobDownload interface not available (programmatic)');
                    }
                };
                reader.readAsDataURL(blobContext.blob);
            } else {
                console.log('Blob context not found or already downloaded (programmatic)');
            }
        }
        
        return originalAnchorClick.call(this);
    };
    
    // Also monitor for any downloads that might happen via other means
    document.addEventListener('click', function(event) {
        const target = event.target;
        if (target.tagName === 'A' && target.href && target.href.startsWith('blob:')) {
            console.log('Document click listener - blob link detected:', target.href);
        }
    }, true);
    
    console.log('Blob download handler setup complete');
})();
        
        // Add viewport meta
        if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', function() {
                var meta = document.createElement('meta');
meta.name = 'viewport';
meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
document.getElementsByTagName('head')[0].appendChild(meta);
            });
        } else {
            var meta = document.createElement('meta');
meta.name = 'viewport';
meta.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
document.getElementsByTagName('head')[0].appendChild(meta);
        }
        
        // Set white label
        ${when {
            packageName.contains("cctv") && !packageName.contains("mcctv") && !packageName.contains("kirz") -> 
                "window.sessionStorage.whiteLabel='portal-one.example';"
            packageName.contains("epcom") -> 
                "window.sessionStorage.whiteLabel='portal-two.example';"
            packageName.contains("sitesec") -> 
                "window.sessionStorage.whiteLabel='portal-three.example';"
            packageName.contains("videosafes") -> 
                "window.sessionStorage.whiteLabel='portal-four.example';"
            packageName.contains("securitytronix") -> 
                "window.sessionStorage.whiteLabel='portal-five.example';"
            packageName.contains("jobcam") -> 
                "window.sessionStorage.whiteLabel='portal-six.example';"
            packageName.contains("kirz") -> 
                "window.sessionStorage.whiteLabel='portal-seven.example';"
            packageName.contains("mcctv") -> 
                "window.sessionStorage.whiteLabel='portal-eight.example';"
            packageName.contains("900vms") -> 
                "window.sessionStorage.whiteLabel='portal-nine.example';"
            else -> ""
        }}
        
        // Add orientation monitoring
        (function() {
    let currentOrientation = 'portrait';
    
    // Set portrait orientation immediately on load
    sendOrientationMessage('portrait');
    
    // Check if current URL matches camera pattern
    function checkCameraURL() {
        const path = window.location.pathname;
        const cameraPattern = /^\/cameras\/\d+\.\d+/;
        const isCameraPage = cameraPattern.test(path);
        const isDashboardPage = path === '/dashboard';

        if ((isCameraPage || isDashboardPage) && currentOrientation !== 'any') {
            currentOrientation = 'any';
            sendOrientationMessage('any');
        } else if (!isCameraPage && !isDashboardPage && currentOrientation !== 'portrait') {
            currentOrientation = 'portrait';
            sendOrientationMessage('portrait');
        }
    }
    
    // Send orientation message to native
    function sendOrientationMessage(orientation) {
        try {
            if (window.orientationHandler && window.orientationHandler.setOrientation) {
                window.orientationHandler.setOrientation(orientation);
                console.log('Sent orientation message:', orientation);
            } else {
                console.log('orientationHandler not available');
            }
        } catch (error) {
            console.error('Failed to send orientation message:', error);
        }
    }
    
    // Check URL immediately
    checkCameraURL();
    
    // Monitor URL changes
    let currentURL = window.location.href;
    const urlObserver = new MutationObserver(function() {
        if (currentURL !== window.location.href) {
            currentURL = window.location.href;
            console.log('URL changed to:', currentURL);
            checkCameraURL();
        }
    });
    
    // Start observing changes
    urlObserver.observe(document.body, { childList: true, subtree: true });
    
    // Also listen for popstate events (back/forward navigation)
    window.addEventListener('popstate', function() {
        setTimeout(checkCameraURL, 100);
    });
    
    // Check periodically as fallback
    setInterval(checkCameraURL, 2000);
    
    console.log('Orientation handler initialized');
})();
        
        // Add window.open interceptor
        (function() {
    // Store original window.open
    const originalOpen = window.open;
    
    // Override window.open to use our custom handler
    window.open = function(url, target, features) {
        console.log('window.open called:', url, target, features);
        
        // First try the native WebChromeClient approach
        const result = originalOpen.call(this, url, target, features);
        
        // If native approach doesn't work (result is null, window, or fails)
        // Use our JavaScript interface as fallback
        if (!result || result === window) {
            console.log('Native window.open failed, using JavaScript interface');
            
            if (url && url !== 'about:blank' && window.newWindowHandler) {
                try {
                    window.newWindowHandler.openNewWindow(url);
                    console.log('Successfully called newWindowHandler.openNewWindow');
                    
                    // Return a mock window object to satisfy the caller
                    return {
                        focus: function() { console.log('Mock window focus called'); },
                        close: function() { console.log('Mock window close called'); },
                        closed: false
                    };
                } catch (e) {
                    console.error('Error calling newWindowHandler:', e);
                    // Fallback: navigate in same window
                    window.location.href = url;
                }
            } else if (url && url !== 'about:blank') {
                console.log('newWindowHandler not available, navigating in same window');
                window.location.href = url;
            }
        }
        
        return result;
    };
    
    console.log('Window.open interceptor with JavaScript interface installed');
})();
    """.trimIndent()
    
    // The completion callback is null, so the script's result is discarded. The orientation part
    // first sends 'portrait', then sends 'any' on /dashboard or paths matching
    // /cameras/<digits>.<digits>, sending only when the value changes. For example /cameras/12.3
    // gives 'any' and /cameras/abc gives 'portrait'. It rechecks on DOM mutations, 100 ms after
    // popstate, and every 2000 ms. The window.open wrapper calls the original first. If that
    // returns null or the same window, and the URL is not about:blank, it calls
    // newWindowHandler.openNewWindow and returns a stub window. It navigates the current page
    // instead if that call throws or the handler is absent.
    webView.evaluateJavascript(javascript, null)
}
