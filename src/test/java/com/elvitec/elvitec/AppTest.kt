/*
 * Base for app tests under Robolectric. launch builds MainActivity through setup with the given
 * intent, keeps its controller and drains the main looper. After each test, every launched
 * activity is paused, stopped and destroyed. The extension properties reach the activity's view
 * model, its current WebView, that view's last loaded URL and a text dump of the shown views.
 * versionServer serves a local version endpoint, and pushIntent builds intents carrying string
 * extras.
 */
package com.elvitec.elvitec

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import host.HostRunner
import host.LoadedWebView
import host.idle
import host.shown
import java.net.InetSocketAddress
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Runs MainActivity as the app does. The app's package is instrumented so that its System.currentTimeMillis follows
 * Robolectric's clock; pages load whole at once (LoadedWebView).
 */
@RunWith(HostRunner::class)
@Config(shadows = [LoadedWebView::class], instrumentedPackages = ["com.elvitec.elvitec"])
abstract class AppTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every controller is kept so close can tear each one down, even when a test launched several.
     */
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    protected fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it; idle() }

    @After
    fun close() {
        launched.forEach { it.pause().stop().destroy() }
        // Runs the work posted during teardown before the next test starts.
        idle()
    }

    protected val ActivityController<MainActivity>.model get() = get().webViewViewModel
    /**
     * Fails the test with a null pointer error when no WebView is current.
     */
    protected val ActivityController<MainActivity>.webView: WebView get() = model.currentWebView!!
    protected val ActivityController<MainActivity>.url get() = shadowOf(webView).lastLoadedUrl
    protected val ActivityController<MainActivity>.screen get() = shown(get().window.decorView)

    /** A server for the version check on this machine: GET /version answers [answer]'s status and body. */
    protected fun versionServer(answer: () -> Pair<Int, String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/version") { exchange ->
                val (status, body) = answer()
                exchange.sendResponseHeaders(status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }

    /**
     * Each pair becomes a string extra; for example "u" to "12.34" puts extra u with value 12.34.
     */
    protected fun pushIntent(vararg extras: Pair<String, String>) =
        Intent(context, MainActivity::class.java).apply { extras.forEach { (key, value) -> putExtra(key, value) } }
}
