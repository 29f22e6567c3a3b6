/*
 * Lists the kinds of load failure the view model records.
 */
package com.elvitec.elvitec.models

/**
 * WebView error types
 */
enum class WebViewError {
    NO_CONNECTION,
    /**
     * Set when a page is still loading after 30 seconds.
     */
    TIMEOUT,
    SERVER_ERROR,
    HOST_LOOKUP,
    GENERIC
}
