/*
 * Reads and writes one-to-one chats, their messages and a shared public message feed in Firestore.
 * Chats live in the chats collection, each with a messages subcollection, and public messages live
 * in publicChatMessages. getChatId builds chat ids from participant ids, and getOtherParticipantId
 * parses them back, with support chats using a separate support_ form. createOrUpdateSupportChat
 * writes the chat document before it calls sendMessage for the welcome text. sendMessage keeps the
 * chat's lastMessage, participants and updatedAt in step with each message, and the listener
 * methods return a ListenerRegistration that the caller must remove to stop updates.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Holds no state beyond the Firestore instance, so every method reads and writes through it
 * directly.
 */
class ChatRepository(private val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    companion object {
        /**
         * Any chat id built with this user id takes the support form instead of the sorted form.
         */
        const val SUPPORT_AGENT_ID = "orMUVGbgXmgNS83ivOsmcgw9bRj1"

        /**
         * Sent once as the first message of a new support chat, and the isNotBlank check in
         * createOrUpdateSupportChat skips sending it when it is blank.
         */
        private const val SUPPORT_WELCOME_MESSAGE =
            "Welcome to Lumen Support! \ud83d\udcac\nThanks for reaching out \u2014 we're here to help you make the most of your dating experience. One of our team members will get back to you within the next 24 hours. In the meantime, feel free to explore, connect, and enjoy the app. \u2764\ufe0f"

        /**
         * Gives both users the same id whatever the argument order: bob and alice sort and join to
         * alice_bob. If either side is the support agent, the id is support_, then the agent id,
         * an underscore and the other user's id, with no sorting.
         */
        fun getChatId(userId1: String, userId2: String): String {
            return if (userId1 == SUPPORT_AGENT_ID || userId2 == SUPPORT_AGENT_ID) {
                val userId = if (userId1 == SUPPORT_AGENT_ID) userId2 else userId1
                "support_${SUPPORT_AGENT_ID}_$userId"
            } else {
                listOf(userId1, userId2).sorted().joinToString("_")
            }
        }

        /**
         * Reverses getChatId: for alice_bob with current user alice, the first part not equal to
         * alice gives bob. A three-part support id returns whichever id the current user is not,
         * or null when the user is neither. A two-part id starting with support maps to the agent
         * id, and other support_ ids fall through to the general split.
         */
        fun getOtherParticipantId(chatId: String, currentUserId: String): String? {
            if (chatId.startsWith("support_")) {
                val parts = chatId.split("_")
                if (parts.size == 3) {
                    if (currentUserId == parts[1]) return parts[2]
                    if (currentUserId == parts[2]) return parts[1]
                    return null
                } else if (parts.size == 2 && parts[0] == "support") {
                    return SUPPORT_AGENT_ID
                }
            }
            return chatId.split("_").firstOrNull { it != currentUserId }
        }

        fun isSupportChat(chatId: String): Boolean {
            return chatId.startsWith("support_")
        }
    }

    /**
     * Returns null for a missing chat document, and an existing document with no fields is parsed
     * from an empty map.
     */
    suspend fun getChat(chatId: String): Chat? {
        val snap = db.collection("chats").document(chatId).get().await()
        return if (snap.exists()) Chat.fromMap(snap.id, snap.data ?: emptyMap()) else null
    }

    /**
     * Returns the support chat id after writing current participants and details. The merge write
     * refreshes the user's name and photos on every call, while createdAt and lastMessage are
     * written only for a new chat.
     */
    suspend fun createOrUpdateSupportChat(userId: String): String {
        val chatId = getChatId(userId, SUPPORT_AGENT_ID)
        val chatRef = db.collection("chats").document(chatId)
        // A failed existence check is passed on, so an existing chat keeps its createdAt and
        // lastMessage and gets no second welcome message.
        val isNewChat = !chatRef.get().await().exists()

        // The profile is read before anything is written, so a failure here leaves the chat
        // document unchanged.
        val profileRepository = ProfileRepository(db)
        val myProfile = profileRepository.getOrCreateProfile(userId)

        val participantDetails = mapOf(
            userId to mapOf(
                "name" to myProfile.name,
                "photos" to myProfile.photos,
                "primaryPhotoIndex" to myProfile.primaryPhotoIndex
            ),
            SUPPORT_AGENT_ID to mapOf(
                "name" to "Lumen Support",
                "photos" to listOf("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/support_agent_profile_picture.png?alt=media"),
                "primaryPhotoIndex" to 0
            )
        )

        // Participants are sorted, matching the order sendMessage uses when it rebuilds them from
        // the chat id.
        val baseData = mutableMapOf<String, Any?>(
            "participants" to listOf(userId, SUPPORT_AGENT_ID).sorted(),
            "participantDetails" to participantDetails,
            "matchStatus" to "active",
            "updatedAt" to FieldValue.serverTimestamp()
        )

        if (isNewChat) {
            baseData["createdAt"] = FieldValue.serverTimestamp()
            // The explicit null lastMessage lets the welcome send below find no last message and
            // record the welcome as lastMessage, since system messages only fill an empty slot.
            baseData["lastMessage"] = null
        }

        chatRef.set(baseData, SetOptions.merge()).await()

        if (isNewChat && SUPPORT_WELCOME_MESSAGE.isNotBlank()) {
            sendMessage(chatId, SUPPORT_AGENT_ID, SUPPORT_WELCOME_MESSAGE, isSystemMessage = true)
        }

        return chatId
    }

    /**
     * Streams the user's active chats, newest updatedAt first. Documents that fail to parse are
     * dropped instead of failing the whole update, and a null snapshot gives an empty list.
     */
    fun listenToChats(
        userId: String,
        onUpdate: (List<Chat>) -> Unit,
        onError: (Exception) -> Unit
    ): ListenerRegistration {
        return db.collection("chats")
            .whereArrayContains("participants", userId)
            .whereEqualTo("matchStatus", "active")
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    onError(err)
                    return@addSnapshotListener
                }
                val chats = snap?.documents?.mapNotNull { doc ->
                    runCatching { Chat.fromMap(doc.id, doc.data ?: emptyMap()) }.getOrNull()
                } ?: emptyList()
                onUpdate(chats)
            }
    }

    fun listenToMessages(
        chatId: String,
        onUpdate: (List<ChatMessage>) -> Unit,
        onError: (Exception) -> Unit
    ): ListenerRegistration {
        // Delivers the chat's full message list, oldest first, on every change, and skips messages
        // that fail to parse.
        return db.collection("chats").document(chatId).collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    onError(err)
                    return@addSnapshotListener
                }
                val msgs = snap?.documents?.mapNotNull { doc ->
                    runCatching { ChatMessage.fromMap(doc.id, doc.data ?: emptyMap()) }.getOrNull()
                } ?: emptyList()
                onUpdate(msgs)
            }
    }

    suspend fun sendMessage(
        chatId: String,
        senderId: String,
        text: String,
        isSystemMessage: Boolean = false
    ) {
        // Blank or whitespace-only text is rejected with IllegalArgumentException before any
        // write.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("Message text is required.")

        // The message is written first, so it exists even if a later update of the chat document
        // fails.
        db.collection("chats").document(chatId).collection("messages").add(
            mapOf(
                "senderId" to senderId,
                "text" to trimmed,
                "timestamp" to FieldValue.serverTimestamp(),
                "read" to false
            )
        ).await()

        val chatRef = db.collection("chats").document(chatId)

        // Read after the message is added, and its lastMessage and participant fields decide the
        // two writes below.
        val chatSnap = chatRef.get().await()
        val currentLastMessage = chatSnap.get("lastMessage")
        // A system message becomes lastMessage only when none exists, so it never hides a user's
        // message, while a user message always replaces it.
        if (!isSystemMessage || currentLastMessage == null) {
            chatRef.set(
                mapOf(
                    "lastMessage" to mapOf(
                        "text" to trimmed,
                        "timestamp" to FieldValue.serverTimestamp(),
                        "senderId" to senderId,
                        "read" to false
                    )
                ),
                SetOptions.merge()
            ).await()
        }

        // Rebuild participants and their details when the chat document lacks them
        if (!chatSnap.exists() || chatSnap.get("participants") == null || chatSnap.get("participantDetails") == null) {
            // For alice_bob this gives alice and bob; for a support id the support prefix is
            // dropped and the agent and user ids are sorted, as in createOrUpdateSupportChat.
            val participants = chatId.split("_").filter { it != "support" }.sorted()
            val participantDetails = mutableMapOf<String, Map<String, Any>>()

            for (pId in participants) {
                if (pId == SUPPORT_AGENT_ID) {
                    participantDetails[pId] = mapOf(
                        "name" to "Lumen Support",
                        "photos" to listOf("https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/support_agent_profile_picture.png?alt=media"),
                        "primaryPhotoIndex" to 0
                    )
                } else {
                    // A failed profile lookup is passed on before the participants are written,
                    // so a later send rebuilds them in full.
                    val profile = ProfileRepository(db).getOrCreateProfile(pId)
                    participantDetails[pId] = mapOf(
                        "name" to profile.name,
                        "photos" to profile.photos,
                        "primaryPhotoIndex" to profile.primaryPhotoIndex
                    )
                }
            }

            chatRef.set(
                mapOf(
                    "participants" to participants,
                    "participantDetails" to participantDetails,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
        } else {
            // When participants and details are already present, only updatedAt changes, which
            // moves the chat to the top of listenToChats.
            chatRef.update("updatedAt", FieldValue.serverTimestamp()).await()
        }
    }
    /**
     * Marks every unread message sent by someone else as read in one batch, and returns early when
     * there are none, leaving lastMessage.read unchanged.
     */
    suspend fun markMessagesAsRead(chatId: String, currentUserId: String) {
        val query = db.collection("chats").document(chatId)
            .collection("messages")
            .whereNotEqualTo("senderId", currentUserId)
            .whereEqualTo("read", false)
        val snap = query.get().await()

        if (snap.isEmpty) return
        val batch = db.batch()
        for (doc in snap.documents) {
            batch.update(doc.reference, "read", true)
        }
        batch.commit().await()

        val chatRef = db.collection("chats").document(chatId)
        val chatSnap = chatRef.get().await()
        // The flag changes only when the last message came from another sender and is not already
        // read, so the user's own last message keeps its unread flag for the other side.
        val lastMessage = chatSnap.get("lastMessage") as? Map<*, *>
        if (lastMessage != null && lastMessage["senderId"] != currentUserId && lastMessage["read"] != true) {
            chatRef.update("lastMessage.read", true).await()
        }
    }

    // Public Chat
    fun listenToPublicMessages(
        onUpdate: (List<PublicChatMessage>) -> Unit,
        onError: (Exception) -> Unit
    ): ListenerRegistration {
        // Takes the 50 newest public messages and reverses them, so the callback gets those 50
        // oldest first and never sees older ones.
        return db.collection("publicChatMessages")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    onError(err)
                    return@addSnapshotListener
                }
                val msgs = snap?.documents?.mapNotNull { doc ->
                    runCatching { PublicChatMessage.fromMap(doc.id, doc.data ?: emptyMap()) }.getOrNull()
                } ?: emptyList()
                onUpdate(msgs.reversed())
            }
    }

    suspend fun sendPublicMessage(
        senderId: String,
        senderName: String,
        senderPhotoUrl: String,
        text: String
    ) {
        // Blank text is rejected as in sendMessage, and the sender's name and photo URL are stored
        // with each message.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) throw IllegalArgumentException("Message text is required.")

        db.collection("publicChatMessages").add(
            mapOf(
                "senderId" to senderId,
                "senderName" to senderName,
                "senderPhotoUrl" to senderPhotoUrl,
                "text" to trimmed,
                "timestamp" to FieldValue.serverTimestamp()
            )
        ).await()
    }
}
