/*
 * Reads its settings only from system properties. It follows activities that finished after
 * starting another, then prints and draws the last one. Camera-app activities first get the local
 * server and preferences that point at it.
 */
package host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import cloud.CloudServer
import core.Crypto
import java.io.File
import java.time.Duration
import ka.AppSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode

/**
 * The start harness (README): runs one activity under Robolectric, prints what its screen shows and writes a PNG.
 * mvn -q test -Dtest=Start [-Dactivity=class] [-Daction=..] [-Ddata=uri] [-Dextras=k=v,k=v] [-Dpng=file]
 * [-Dlogin=email:password] (camera app: logged in on the cloud server stand-in first)
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val type = Class.forName(System.getProperty("activity") ?: "com.elvitec.elvitec.MainActivity")
        // Runs before the activity is built, so the preferences are already written when the app
        // starts.
        if (type.name.startsWith("com.pelvilor")) startCloud()
        val intent = Intent(ApplicationProvider.getApplicationContext(), type)
        System.getProperty("action")?.let { intent.action = it }
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        // Each comma-separated piece becomes a String extra, split at its first '='. Pieces
        // without '=' are dropped, and values cannot contain commas. For example, a=1,b=x=y gives
        // a→"1" and b→"x=y".
        System.getProperty("extras")?.split(",")?.filter { it.contains("=") }
            ?.forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        @Suppress("UNCHECKED_CAST")
        var activity = Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()
        idle(Duration.ofSeconds(1))
        // As Android does: a screen that started another and finished leaves the user on that one.
        while (activity.isFinishing) {
            // Stops when the finishing activity started nothing, or started only an implicit
            // intent, which has no component to build.
            val next = Shadows.shadowOf(activity).nextStartedActivity?.takeIf { it.component != null } ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            idle(Duration.ofSeconds(1))
        }

        val root = activity.window.decorView
        println("== ${activity.javaClass.name}")
        shown(root).forEach(::println)
        // Kept at least 1×1, because createBitmap throws on a zero size, which a decor view that
        // was never laid out would give.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /** The camera app's server (and the LAN cameras it plays) is the stand-in on this machine. */
    private fun startCloud() {
        val server = CloudServer.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        prefs.putString("cameraScanRange", server.url().substringAfter("//")).putString("clipCdn", server.url())
        // The login splits at its first ':', so the password may contain colons. The password goes
        // to Crypto.storeEncrypted along with the same editor.
        System.getProperty("login")?.let { login ->
            prefs.putString("isLoggedIn", "true").putString("user", login.substringBefore(":"))
            Crypto.storeEncrypted(context, login.substringAfter(":"), "password", prefs)
        }
        // commit writes synchronously, so the preferences are in place before the session is
        // initialised below.
        prefs.commit()
        AppSession.instance.initialise(context)
        AppSession.instance.setActiveServer(server.url())
    }
}
