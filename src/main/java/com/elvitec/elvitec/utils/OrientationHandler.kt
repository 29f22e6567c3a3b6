/*
 * Lets page JavaScript, through an object registered on a WebView, lock the hosting activity to
 * portrait or release that lock; the change is applied on the UI thread.
 */
package com.elvitec.elvitec.utils

import android.content.Context
import android.content.pm.ActivityInfo
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity

class OrientationHandler(private val context: Context) {
    
    @JavascriptInterface
    fun setOrientation(orientation: String) {
        println("OrientationHandler: Received orientation request: $orientation")
        
        // A context that is not a ComponentActivity turns every call into a logged no-op.
        val activity = context as? ComponentActivity
        if (activity == null) {
            println("OrientationHandler: Context is not a ComponentActivity")
            return
        }
        
        // Bridge methods run on a WebView worker thread rather than the main thread, so the
        // orientation change is posted to the UI thread.
        activity.runOnUiThread {
            // Matching is exact and case-sensitive, so "Portrait" falls into the unknown branch.
            when (orientation) {
                "portrait" -> {
                    println("OrientationHandler: Setting portrait orientation")
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                "any" -> {
                    println("OrientationHandler: Setting any orientation")
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                else -> {
                    println("OrientationHandler: Unknown orientation: $orientation")
                }
            }
        }
    }
}
