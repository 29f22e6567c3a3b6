/*
 * Helpers that move the paused main looper forward and then read or press the screen. The view
 * tree and each Compose host's semantics tree are walked depth first, either into printable lines
 * or in search of a clickable node by its text.
 */
package host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's posted work and its frames, frame by frame, for the next [time]. */
fun idle(time: Duration = Duration.ofMillis(500)) = repeat((time.toMillis() / 20).toInt()) {
    // Runs in 20 ms steps, so the default 500 ms is 25 steps. The division truncates, so 50 ms
    // runs only 40 ms and anything under 20 ms runs nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

/** Idles the main looper until [done] holds, for work that ends on another thread. */
fun idleUntil(done: () -> Boolean) {
    // Uses wall-clock time, not the looper's clock: the awaited work is on another thread, and
    // idle() below only runs tasks already due without moving that clock.
    val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (!done()) {
        // Throws IllegalStateException("timed out") once ten seconds pass without done() holding.
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** What a screen shows: texts of the view tree and of Compose semantics, progress indicators, WebView URLs. */
fun shown(view: View): List<String> {
    val shown = mutableListOf<String>()
    // A view that is not VISIBLE cuts off its whole subtree, because the children are never
    // visited.
    if (view.visibility != View.VISIBLE) return shown
    when (view) {
        is WebView -> shown += "web view: ${shadowOf(view).lastLoadedUrl}"
        is TextView -> if (view.text.isNotEmpty()) shown += "text: ${view.text}"
    }
    // Takes every node of the unmerged tree, so text inside a merged button still comes out as its
    // own line. Any node with range info counts as a progress indicator.
    if (view is ViewRootForTest) nodes(view).forEach { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { shown += "text: $it" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { shown += "description: $it" }
        node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { shown += "progress indicator" }
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) shown += shown(view.getChildAt(i))
    return shown
}

/** Clicks the first clickable Compose node that shows [text] (any, if null). */
fun click(view: View, text: String? = null) {
    // Throws NoSuchElementException when nothing matches. The text may be on the clickable node or
    // on any descendant, and it must match exactly.
    val node = composeRoots(view).flatMap(::nodes).first { node ->
        node.config.contains(SemanticsActions.OnClick) && (text == null || subtree(node).any { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        })
    }
    node.config[SemanticsActions.OnClick].action!!.invoke()
}

private fun composeRoots(view: View): List<ViewRootForTest> =
    (if (view is ViewRootForTest) listOf(view) else emptyList()) +
        (if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList())

private fun nodes(root: ViewRootForTest) = subtree(root.semanticsOwner.unmergedRootSemanticsNode)

private fun subtree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::subtree)
