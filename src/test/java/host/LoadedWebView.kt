/*
 * Robolectric applies this shadow only where a test's configuration lists it, and it replaces only
 * getProgress, leaving everything else to ShadowWebView.
 */
package host

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** A WebView whose page loads whole at once: its progress reads 100, as a real page's does when it has finished. */
@Implements(WebView::class)
class LoadedWebView : ShadowWebView() {
    @Implementation
    protected fun getProgress(): Int = 100
}
