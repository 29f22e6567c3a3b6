/*
 * Shows the refresh button's text in medium-weight white 16sp, taken from the button_refresh
 * string resource so it follows the device language.
 */
package com.elvitec.elvitec.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elvitec.elvitec.R

/**
 * Label shown inside the refresh button, using the localized string resource
 */
@Composable
fun RowScope.ImprovedWebViewRefreshLabel() {
    // The RowScope receiver means it can only be placed inside Row content, such as a button's
    // content slot.
    Text(
        text = stringResource(R.string.button_refresh),
        color = Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
