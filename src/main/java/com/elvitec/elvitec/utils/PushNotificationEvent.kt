/*
 * Push payload plus its origin label, emitted by NotificationManager.
 */
package com.elvitec.elvitec.utils

data class PushNotificationEvent(
    val payload: Map<String, Any>,
    val source: String
)
