/*
 * Process-wide event bus: callers hand push notifications, universal links, WebView refresh
 * requests, message notifications and deep links to the post methods, and collectors observe the
 * matching read-only SharedFlow. Each post method wraps its arguments in an event and calls
 * tryEmit, which never suspends, so posting works outside coroutines. Only the refresh flow keeps
 * an event for later collectors. Exceptions are printed, not rethrown.
 */
package com.elvitec.elvitec.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow

object NotificationManager {
    /**
     * One extra buffer slot lets tryEmit succeed while a collector is still busy with the previous
     * event; with no collector subscribed, the event is accepted and discarded.
     */
    private val _pushNotificationFlow = MutableSharedFlow<PushNotificationEvent>(extraBufferCapacity = 1)
    val pushNotificationFlow: SharedFlow<PushNotificationEvent> = _pushNotificationFlow.asSharedFlow()
    /**
     * Live count of collectors on the push flow, so callers can tell whether a push event would
     * reach anyone.
     */
    val pushNotificationSubscribers: StateFlow<Int> = _pushNotificationFlow.subscriptionCount
    
    private val _universalLinkFlow = MutableSharedFlow<UniversalLinkEvent>(extraBufferCapacity = 1)
    val universalLinkFlow: SharedFlow<UniversalLinkEvent> = _universalLinkFlow.asSharedFlow()
    
    /**
     * replay = 1 caches the latest refresh event, so a collector that subscribes after it was
     * posted still receives it.
     */
    private val _webViewRefreshFlow = MutableSharedFlow<WebViewRefreshEvent>(replay = 1, extraBufferCapacity = 1)
    val webViewRefreshFlow: SharedFlow<WebViewRefreshEvent> = _webViewRefreshFlow.asSharedFlow()
    
    private val _messageNotificationFlow = MutableSharedFlow<MessageNotificationEvent>(extraBufferCapacity = 1)
    val messageNotificationFlow: SharedFlow<MessageNotificationEvent> = _messageNotificationFlow.asSharedFlow()
    
    private val _deepLinkFlow = MutableSharedFlow<DeepLinkEvent>(extraBufferCapacity = 1)
    val deepLinkFlow: SharedFlow<DeepLinkEvent> = _deepLinkFlow.asSharedFlow()
    
    fun postPushNotification(payload: Map<String, Any>, source: String) {
        try {
            _pushNotificationFlow.tryEmit(PushNotificationEvent(payload, source))
        } catch (e: Exception) {
            println("Error posting push notification: ${e.message}")
        }
    }
    
    fun postUniversalLink(url: String, source: String) {
        try {
            _universalLinkFlow.tryEmit(UniversalLinkEvent(url, source))
        } catch (e: Exception) {
            println("Error posting universal link: ${e.message}")
        }
    }
    
    fun postWebViewRefresh(backgroundDuration: Double) {
        try {
            println("NotificationManager: Attempting to post WebView refresh event - duration: ${backgroundDuration}s")
            // false means a collector had not yet taken earlier events and the buffer was full, so
            // this event is not delivered.
            val success = _webViewRefreshFlow.tryEmit(WebViewRefreshEvent(backgroundDuration))
            println("NotificationManager: WebView refresh event emission success: $success")
        } catch (e: Exception) {
            println("NotificationManager: Error posting webview refresh: ${e.message}")
        }
    }
    
    fun postMessageNotification(messageId: String, source: String) {
        try {
            _messageNotificationFlow.tryEmit(MessageNotificationEvent(messageId, source))
        } catch (e: Exception) {
            println("Error posting message notification: ${e.message}")
        }
    }
    
    fun postDeepLink(url: String, source: String) {
        try {
            _deepLinkFlow.tryEmit(DeepLinkEvent(url, source))
        } catch (e: Exception) {
            println("Error posting deep link: ${e.message}")
        }
    }
}
