/*
 * URL plus origin label, emitted on NotificationManager's universal-link flow.
 */
package com.elvitec.elvitec.utils

data class UniversalLinkEvent(
    val url: String,
    val source: String
)
