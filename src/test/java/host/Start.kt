package host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start harness (README): runs one activity under Robolectric, prints what its screen shows and writes a PNG.
 * mvn -q test -Dtest=Start [-Dactivity=class] [-Daction=..] [-Ddata=uri] [-Dextras=k=v,k=v] [-Dpng=file]
 */
@RunWith(HostRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val type = Class.forName(System.getProperty("activity") ?: "com.elvitec.elvitec.MainActivity")
        val intent = Intent(ApplicationProvider.getApplicationContext(), type)
        System.getProperty("action")?.let { intent.action = it }
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        System.getProperty("extras")?.split(",")?.filter { it.contains("=") }
            ?.forEach { intent.putExtra(it.substringBefore("="), it.substringAfter("=")) }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(type as Class<Activity>, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val root = activity.window.decorView
        val shown = mutableListOf<String>()
        collect(root, shown)
        println("== ${type.name}")
        shown.forEach(::println)
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun collect(view: View, shown: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is WebView -> shown += "web view: ${shadowOf(view).lastLoadedUrl}"
            is TextView -> if (view.text.isNotEmpty()) shown += "text: ${view.text}"
        }
        if (view is ViewRootForTest) semantics(view.semanticsOwner.unmergedRootSemanticsNode, shown)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), shown)
    }

    private fun semantics(node: SemanticsNode, shown: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += "text: $it" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { shown += "description: $it" }
        node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { shown += "progress indicator" }
        node.children.forEach { semantics(it, shown) }
    }
}
