/*
 * Wraps content in MaterialTheme with the default dark colour scheme and the default typography
 * and shapes.
 */
package com.elvitec.elvitec.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material 3 theme: dark colours, as the web view, bars and overlays are black.
 */
@Composable
fun ElvitecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(),
        content = content
    )
}
