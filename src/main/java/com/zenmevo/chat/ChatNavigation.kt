package com.zenmevo.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that carries a pending-chat navigation request until it is
 * consumed and cleared.
 */
object ChatNavigation {
    private val _pendingChatId = MutableStateFlow<String?>(null)
    val pendingChatId: StateFlow<String?> = _pendingChatId.asStateFlow()

    /**
     * This overwrites any unconsumed request. Setting the same id again does not re-emit, since
     * StateFlow skips equal values.
     */
    fun openChat(chatId: String) { _pendingChatId.value = chatId }
    /**
     * Clear the request once it is handled; otherwise the current value is replayed to every new
     * collector.
     */
    fun consume() { _pendingChatId.value = null }
}
