package com.elvitec.elvitec.utils

/**
 * A deep link from a push notification, handed to the page by ContentView.
 */
data class DeepLinkEvent(
    val url: String,
    val source: String
)
