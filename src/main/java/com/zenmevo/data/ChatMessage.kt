/*
 * Holds one chat message and builds it from a raw stored map, using empty text, unread and no
 * timestamp when a field is missing or has another type.
 */
package com.zenmevo.data

import java.util.Date

/** One message in chats/{chatId}/messages. */
data class ChatMessage(
    val id: String = "",
    val senderId: String = "",
    val text: String = "",
    val timestamp: Date? = null,
    val read: Boolean = false,
) {
    companion object {
        /**
         * Shares Chat.toDate, so a Timestamp, a Date or epoch milliseconds all parse.
         */
        fun fromMap(id: String, map: Map<String, Any?>): ChatMessage = ChatMessage(
            id = id,
            senderId = map["senderId"] as? String ?: "",
            text = map["text"] as? String ?: "",
            timestamp = Chat.toDate(map["timestamp"]),
            read = map["read"] as? Boolean ?: false,
        )
    }
}
