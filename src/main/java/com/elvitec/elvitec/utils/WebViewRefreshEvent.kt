/*
 * Background time in seconds, emitted on NotificationManager's replaying refresh flow.
 */
package com.elvitec.elvitec.utils

data class WebViewRefreshEvent(
    val backgroundDuration: Double
)
