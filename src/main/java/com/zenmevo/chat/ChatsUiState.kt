/*
 * Holds the chat list screen's state: a loading flag, the chats, an optional error and presence by
 * user id.
 */
package com.zenmevo.chat

import com.zenmevo.data.Chat
import com.zenmevo.data.UserStatus
import com.zenmevo.ui.UiText

data class ChatsUiState(
    val isLoading: Boolean = true,
    val chats: List<Chat> = emptyList(),
    val error: UiText? = null,
    /** Presence per user id. */
    val presence: Map<String, UserStatus> = emptyMap()
)
