package com.zenmevo.chat

import com.zenmevo.data.ChatMessage
import com.zenmevo.data.UserStatus
import com.zenmevo.ui.UiText

/** UI state for the direct-chat screen. */
data class ChatUiState(
    val isLoading: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val name: String = "User",
    val photo: String? = null,
    val isSupport: Boolean = false,
    val status: UserStatus? = null,
    val error: UiText? = null,
    val isSending: Boolean = false,
    /** True when the chat is blocked. */
    val isBlocked: Boolean = false,
)
