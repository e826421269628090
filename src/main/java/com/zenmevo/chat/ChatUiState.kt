package com.zenmevo.chat

import com.zenmevo.data.ChatMessage
import com.zenmevo.data.UserStatus
import com.zenmevo.ui.UiText

/** UI state for the direct-chat screen. */
data class ChatUiState(
    val loading: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
    val otherName: String = "User",
    val otherPhotoUrl: String? = null,
    val isSupport: Boolean = false,
    val otherStatus: UserStatus? = null,
    val error: UiText? = null,
    val sending: Boolean = false,
    /** True when the chat is blocked. */
    val blocked: Boolean = false,
)
