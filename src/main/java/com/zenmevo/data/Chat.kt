package com.zenmevo.data

import com.google.firebase.Timestamp
import java.util.Date

/**
 * A direct chat as stored in chats/{id}. participantDetails maps each user id to the name and
 * primary photo copied onto the chat when it was created.
 */
data class Chat(
    val id: String = "",
    val participants: List<String> = emptyList(),
    val participantDetails: Map<String, ParticipantDetails> = emptyMap(),
    val lastMessage: LastMessage? = null,
    val updatedAt: Date? = null,
    val matchStatus: String = "",
) {
    /** primaryPhoto is photos[primaryPhotoIndex], else the first photo, else null. */
    data class ParticipantDetails(val name: String, val primaryPhoto: String?)

    /** Preview of the newest message; read is false until the recipient opens the chat. */
    data class LastMessage(val text: String, val senderId: String, val read: Boolean)

    companion object {
        fun fromMap(id: String, map: Map<String, Any?>): Chat {
            val details = (map["participantDetails"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
                val uid = k as? String ?: return@mapNotNull null
                val d = v as? Map<*, *> ?: return@mapNotNull null
                val photos = (d["photos"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val index = (d["primaryPhotoIndex"] as? Number)?.toInt() ?: 0
                uid to ParticipantDetails(d["name"] as? String ?: "", photos.getOrNull(index) ?: photos.firstOrNull())
            }.toMap()
            // lastMessage is null on a new chat until the first message is sent.
            val last = (map["lastMessage"] as? Map<*, *>)?.let {
                LastMessage(it["text"] as? String ?: "", it["senderId"] as? String ?: "", it["read"] as? Boolean ?: false)
            }
            return Chat(
                id = id,
                participants = (map["participants"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                participantDetails = details,
                lastMessage = last,
                updatedAt = toDate(map["updatedAt"]),
                matchStatus = map["matchStatus"] as? String ?: "",
            )
        }

        /** A Firestore Timestamp, a Date or epoch milliseconds; anything else gives null. */
        internal fun toDate(v: Any?): Date? = when (v) {
            is Timestamp -> v.toDate()
            is Date -> v
            is Number -> Date(v.toLong())
            else -> null
        }
    }
}
