package com.elvitec.elvitec.utils

/**
 * A message from a push notification, handed to the page by ContentView.
 */
data class MessageNotificationEvent(
    val messageId: String,
    val source: String
)
