/*
 * Robolectric shadow for WebView that records, in order, each value passed to the static
 * setWebContentsDebuggingEnabled. Tests can then check how many times it was called and with what.
 */
package com.elvitec.elvitec;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping each value given to setWebContentsDebuggingEnabled (its own drops them). */
@Implements(WebView.class)
public class DebuggingWebView extends ShadowWebView {
    /**
     * Static and shared by all tests, so a test must clear it before launching.
     */
    public static final List<Boolean> enabled = new ArrayList<>();

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean value) {
        enabled.add(value);
    }
}
