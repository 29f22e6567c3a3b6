package com.elvitec.elvitec.models

/**
 * Represents the different states of the WebView loading process
 */
enum class WebViewState {
    /**
     * The timeout job checks for this state; if it is still LOADING after 30 seconds, it becomes
     * ERROR.
     */
    LOADING,
    LOADED,
    ERROR
}
