/*
 * Drives MainActivity by calling its WebView's webViewClient and webChromeClient callbacks on the
 * shadow, as the engine would. Each call is followed by draining the looper and reading back the
 * loaded URL, the evaluated JavaScript or a text dump of the screen. The tests cover the loading
 * overlay and the storage script after a load, error screens and retry, and the load timeout. They
 * also cover deep links, push notifications, back handling, popups, reload on resume, WebView
 * debugging and microphone permission.
 */
package com.elvitec.elvitec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.elvitec.elvitec.ui.NewWindowHandler
import com.elvitec.elvitec.utils.DeviceIdentifier
import host.click
import host.idle
import host.idleUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

class MainActivityTest : AppTest() {
    /**
     * Reports the current URL as finished, as the engine does at the end of a load, then runs the
     * posted work.
     */
    private fun finishPage(activity: ActivityController<MainActivity>) {
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, activity.url)
        idle()
    }

    /**
     * A plain GET request flagged as main frame, used to report errors for the page itself.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a load error with the given code for the current URL's main frame.
     */
    private fun fail(activity: ActivityController<MainActivity>, code: Int) {
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, mainFrameRequest(activity.url),
            object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription() = "failed"
            })
        idle()
    }

    @Test
    fun launchShowsTheLoadingOverlayAndLoadsThePortalWithTheBridges() {
        val activity = launch()
        // Right after launch, the overlay shows, the base URL is loaded and each bridge name is
        // registered; the name doubles as the assertion message.
        assertTrue(activity.screen.contains("progress indicator"))
        assertEquals(BuildConfig.BASE_URL, activity.url)
        for (bridge in listOf("blobDownload", "orientationHandler", "newWindowHandler")) {
            assertNotNull(bridge, shadowOf(activity.webView).getJavascriptInterface(bridge))
        }
    }

    @Test
    fun pageFinishedWritesDeviceDataRemovesTheOverlayThenHandsThePendingNotificationToThePage() {
        // The apostrophe in the token checks escaping: the script must hold token\'1 inside its
        // single-quoted string.
        PushTokenHolder.setFCMToken("token'1")
        val activity = launch(pushIntent("u" to "12.34"))
        finishPage(activity)

        val storage = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(storage.contains("localStorage.setItem('phoneId', '${DeviceIdentifier.getInstance(context).getUUID()}')"))
        assertTrue(storage.contains("localStorage.setItem('pushToken', 'token\\'1')"))
        assertTrue(storage.contains("localStorage.setItem('appVersion', '14.0.1 (1049)')"))
        assertFalse(activity.screen.contains("progress indicator"))

        // The notification script is evaluated only after the storage script's result comes back,
        // here answered with "null".
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        val notification = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(notification.contains("window.handlePushNotification(payload, source)"))
        // The payload carries the intent's extras as JSON, and the source says the notification
        // came with the launch.
        assertTrue(notification.contains("\"u\":\"12.34\"") && notification.contains("var source = 'launch'"))
    }

    @Test
    fun initialLoadErrorsShowTheirScreenRetryLoadsTheBaseUrlAndLaterErrorsAreLeftToThePage() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/cameras/1.2")))
        // A host lookup failure during the first load shows the cannot-connect screen with title,
        // description and arrow.
        fail(activity, WebViewClient.ERROR_HOST_LOOKUP)
        assertTrue(activity.screen.containsAll(listOf("text: ${context.getString(R.string.error_cannot_connect_title)}",
            "text: ${context.getString(R.string.error_cannot_connect_description)}", "text: ↓")))

        // Retry loads the base URL rather than the deep link that failed, and the overlay shows
        // again.
        click(activity.get().window.decorView)
        idle()
        assertEquals(BuildConfig.BASE_URL, activity.url)
        assertTrue(activity.screen.contains("progress indicator"))

        // A 503 answer for the main frame during the first load shows the server error screen.
        shadowOf(activity.webView).webViewClient.onReceivedHttpError(activity.webView, mainFrameRequest(activity.url),
            WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        idle()
        assertTrue(activity.screen.contains("text: ${context.getString(R.string.error_server_error_title)}"))

        click(activity.get().window.decorView)
        idle()
        // Once a page has finished, a later connection error shows no error screen.
        finishPage(activity)
        fail(activity, WebViewClient.ERROR_CONNECT)
        assertFalse(activity.screen.contains("text: ${context.getString(R.string.error_no_internet_title)}"))
    }

    @Test
    fun aPageThatNeverLoadsTimesOutAfterThirtySeconds() {
        val activity = launch()
        // Starting a page arms the timeout: after 29 seconds the overlay is still shown, and by 31
        // seconds the timeout screen has replaced it.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, activity.url, null)
        idle(Duration.ofSeconds(29))
        assertTrue(activity.screen.contains("progress indicator"))
        idle(Duration.ofSeconds(2))
        assertTrue(activity.screen.contains("text: ${context.getString(R.string.error_timeout_title)}"))
    }

    @Test
    fun universalLinksAreLoadedAtLaunchAndFromNewIntentsEachTimeAndOnce() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/cameras/1.2")))
        // A link from a view intent is loaded with source=launch added to its query.
        assertEquals("https://portal.example/cameras/1.2?source=launch", activity.url)

        val billing = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/account/billing"))
        activity.newIntent(billing)
        idle()
        // A link in a new intent is loaded too, with the same source marker.
        assertEquals("https://portal.example/account/billing?source=launch", activity.url)
        activity.webView.loadUrl("https://portal.example/dashboard")
        idle()
        assertEquals("https://portal.example/dashboard", activity.url)

        // The same intent delivered again, after navigating away, loads the link again once.
        activity.newIntent(billing)
        idle()
        assertEquals("https://portal.example/account/billing?source=launch", activity.url)
    }

    @Test
    fun pushNotificationsOpenTheCameraOrItsEventAndWithoutCameraNothing() {
        val activity = launch(pushIntent("l" to "logger1", "u" to "12.34", "id" to "77", "s" to "1700000000"))
        // With l, u, id and s, the camera page is opened with uidd, eventId, logger and startTime
        // in its query, marked as coming from a push.
        assertEquals("https://app.camera-portal.example/cameras/12.34?uidd=12.34&eventId=77&logger=logger1" +
            "&startTime=1700000000&source=push", activity.url)

        activity.newIntent(pushIntent("u" to "5.6"))
        idle()
        // With only u, the bare camera path is opened, with no query.
        assertEquals("https://app.camera-portal.example/cameras/5.6", activity.url)

        activity.newIntent(pushIntent("id" to "78", "title" to "Motion"))
        idle()
        // Without u nothing is loaded, and the previous URL stays.
        assertEquals("https://app.camera-portal.example/cameras/5.6", activity.url)
    }

    @Test
    fun backClosesThePopupFirstThenGoesBackInHistoryAndOtherwiseDoesNothing() {
        val activity = launch()
        val main = activity.webView
        (shadowOf(main).getJavascriptInterface("newWindowHandler") as NewWindowHandler).openNewWindow("https://popup.example/")
        idle()
        val popup = activity.webView
        // Main could go back, yet the first back press must close the popup instead.
        shadowOf(main).setCanGoBack(true)

        activity.get().onBackPressedDispatcher.onBackPressed()
        assertSame(main, activity.webView)
        // The popup is destroyed and main is current again, without any goBack on main.
        assertTrue(shadowOf(popup).wasDestroyCalled())
        assertEquals(0, shadowOf(main).goBackInvocations)

        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main).goBackInvocations)

        shadowOf(main).setCanGoBack(false)
        activity.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main).goBackInvocations)
        // With no history left, back does nothing and the activity does not finish.
        assertFalse(activity.get().isFinishing)
    }

    @Test
    fun resumingAfterTenMinutesOrWithANewServerVersionReloadsThePage() {
        var version = "1"
        val server = versionServer { 200 to version }
        try {
            val activity = launch()
            // The version check is pointed at the local server, which answers the current value of
            // version.
            activity.model.baseURL = "http://127.0.0.1:${server.address.port}"
            val stored = context.getSharedPreferences("version_prefs", Context.MODE_PRIVATE)
            val reloads = shadowOf(activity.webView).reloadInvocations
            // Each round pauses, advances the clock and resumes. It then waits until the stored
            // version and the reload count match. Because the request runs on a real server
            // thread, it sleeps briefly and drains again to confirm no extra reload follows.
            fun background(time: Duration, expectedVersion: String, expectedReloads: Int) {
                activity.pause()
                ShadowSystemClock.advanceBy(time)
                activity.resume()
                idleUntil { stored.getString("last_version", null) == expectedVersion && shadowOf(activity.webView).reloadInvocations == expectedReloads }
                Thread.sleep(100)
                idle()
                assertEquals(expectedReloads, shadowOf(activity.webView).reloadInvocations)
            }

            // 9 minutes 59 seconds in the background with an unchanged version must not reload.
            background(Duration.ofMinutes(9).plusSeconds(59), "1", reloads)
            version = "2"
            // A new version after one minute away gives exactly one reload.
            background(Duration.ofMinutes(1), "2", reloads + 1)
            // Ten minutes away reloads even with the same version.
            background(Duration.ofMinutes(10), "2", reloads + 2)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aWindowOpenedThroughTheBridgeIsBuiltOnTheMainThread() {
        val activity = launch()
        val main = activity.webView
        val bridge = shadowOf(main).getJavascriptInterface("newWindowHandler") as NewWindowHandler
        // The bridge is called from a worker thread. Right after it returns, main is still
        // current, so the popup is built later on the main thread and appears after draining the
        // looper.
        Thread { bridge.openNewWindow("https://popup.example/") }.apply { start(); join() }
        assertSame(main, activity.webView)
        idle()
        assertEquals("https://popup.example/", activity.url)
    }

    @Test
    fun newWindowsArePushedWithABackBarAndPoppedByIt() {
        val activity = launch()
        val main = activity.webView
        val transport = main.WebViewTransport()
        // The transport goes in a message on the main looper, as the engine sends it; the new
        // WebView is returned through it and becomes current.
        val opened = shadowOf(main).webChromeClient.onCreateWindow(main, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        idle()
        assertTrue(opened)
        assertSame(transport.webView, activity.webView)
        assertTrue(activity.screen.containsAll(listOf("text: Back", "description: Go Back")))

        // Clicking the back bar's Back text pops the window, and the bar disappears.
        click(activity.get().window.decorView, "Back")
        idle()
        assertSame(main, activity.webView)
        assertFalse(activity.screen.contains("text: Back"))
    }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun aReleaseBuildOpensNoWebViewToRemoteDebugging() {
        DebuggingWebView.enabled.clear()
        val activity = launch()
        val main = activity.webView
        (shadowOf(main).getJavascriptInterface("newWindowHandler") as NewWindowHandler).openNewWindow("https://popup.example/")
        shadowOf(main).webChromeClient.onCreateWindow(main, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, main.WebViewTransport()))
        idle()
        // Three WebViews are built here (main, bridge popup, created window), and each must turn
        // debugging off once.
        assertEquals(listOf(false, false, false), DebuggingWebView.enabled)
    }

    @Test
    fun thePageGetsTheMicrophoneOnlyWhenThePermissionIsGranted() {
        // A fake request asking for audio capture from the base URL; it records the resources
        // granted, joined, or "denied".
        class Request : PermissionRequest() {
            var answer: String? = null
            override fun getOrigin() = Uri.parse(BuildConfig.BASE_URL)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) { answer = resources.joinToString() }
            override fun deny() { answer = "denied" }
        }
        // Launches a fresh activity per call and checks it asks only for RECORD_AUDIO. It then
        // feeds back the result under the same request code and returns what the page request
        // received.
        fun ask(granted: Boolean): String? {
            val activity = launch()
            val request = Request()
            shadowOf(activity.webView).webChromeClient.onPermissionRequest(request)
            val asked = shadowOf(activity.get()).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
            idle()
            return request.answer
        }
        // A denied permission must deny the page request, and a granted one must grant exactly
        // audio capture.
        assertEquals("denied", ask(false))
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, ask(true))
    }
}
