/*
 * Holds chatroom screen state: the loading flag, public messages, an optional error and the
 * sending flag.
 */
package com.zenmevo.chat

import com.zenmevo.data.PublicChatMessage
import com.zenmevo.ui.UiText

data class ChatroomUiState(
    val loading: Boolean = true,
    val messages: List<PublicChatMessage> = emptyList(),
    val error: UiText? = null,
    val sending: Boolean = false,
)
