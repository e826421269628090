/*
 * Turns a loosely typed field map, such as Firestore document data, into a chat message,
 * tolerating missing or mistyped fields.
 */
package com.zenmevo.data

import com.google.firebase.Timestamp
import java.util.Date

/**
 * A single message in the public chat.
 */
data class PublicChatMessage(
    val id: String = "",
    val senderId: String = "",
    val senderName: String = "",
    val senderPhotoUrl: String = "",
    val text: String = "",
    val timestamp: Date? = null,
) {
    companion object {
        fun fromMap(id: String, map: Map<String, Any?>): PublicChatMessage {
            // Accepts a Firestore Timestamp, a Date, or epoch milliseconds as any Number (5000
            // becomes five seconds past the epoch); anything else, including absence, gives null.
            val ts = when (val v = map["timestamp"]) {
                is Timestamp -> v.toDate()
                is Date -> v
                is Number -> Date(v.toLong())
                else -> null
            }
            // Absent or non-string text fields become empty strings.
            return PublicChatMessage(
                id = id,
                senderId = map["senderId"] as? String ?: "",
                senderName = map["senderName"] as? String ?: "",
                senderPhotoUrl = map["senderPhotoUrl"] as? String ?: "",
                text = map["text"] as? String ?: "",
                timestamp = ts,
            )
        }
    }
}
