package com.zenmevo.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/**
 * Discovery: paginated profile feed + swipe recording + match/chat creation.
 * Swipes and chats are stored in Firestore.
 */
class DiscoveryRepository(private val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    data class Page(
        val profiles: List<UserProfile>,
        val lastVisible: DocumentSnapshot?
    )

    /**
     * Fetches one page of profiles for the discovery feed (paginated).
     *
     * Pagination via randomSortId.
     * If snapshot is null → starts at [startPoint].
     * If snapshot exists → continues pagination.
     */
    suspend fun getPaginatedProfiles(
        currentUserId: String,
        snapshot: DocumentSnapshot?,
        startPoint: Double
    ): Page {
        val baseQuery = db.collection("userProfiles")
            .orderBy("randomSortId")

        /**
         * Once a cursor is given, startPoint is ignored. Ids below the first startPoint are never
         * reached from that chain.
         */
        val query = if (snapshot != null) {
            // Pagination - continue from last seen document
            baseQuery.startAfter(snapshot).limit(40)
        } else {
            // New refresh or first load - start from the given point
            baseQuery.whereGreaterThanOrEqualTo("randomSortId", startPoint).limit(40)
        }

        val snap = query.get().await()
        /**
         * A null lastVisible here means the query returned nothing. Passing it back as snapshot
         * restarts from startPoint.
         */
        if (snap.isEmpty) return Page(emptyList(), null)

        // Exclude self and profiles without photos.
        val profiles = snap.documents
            .filter { it.id != currentUserId }
            .map { UserProfile.fromMap(it.id, it.data ?: emptyMap()) }
            .filter { it.photos.isNotEmpty() }

        /**
         * The cursor is the last fetched document, not the last kept profile, so paging moves past
         * filtered-out entries. A page can therefore hold zero profiles while lastVisible is still
         * non-null.
         */
        val lastDoc = snap.documents.lastOrNull()

        return Page(profiles, lastDoc)
    }

    /** User IDs the current user has already swiped on (left or right). */
    suspend fun getSwipedUserIds(userId: String): Set<String> {
        val snap = db.collection("swipes")
            .whereEqualTo("swiperId", userId)
            .get()
            .await()
        return snap.documents
            .mapNotNull { doc ->
                val swipeeId = doc.getString("swipeeId") ?: return@mapNotNull null
                val direction = doc.getString("direction")
                // Directions other than "right" or "left" are not counted as swiped.
                if (direction == "right" || direction == "left") swipeeId else null
            }
            .toSet()
    }

    /**
     * User IDs the current user has swiped right on.
     */
    suspend fun getRightSwipedUserIds(userId: String): Set<String> {
        val snap = db.collection("swipes")
            .whereEqualTo("swiperId", userId)
            .get()
            .await()
        return snap.documents
            .mapNotNull { doc ->
                val swipeeId = doc.getString("swipeeId") ?: return@mapNotNull null
                if (doc.getString("direction") == "right") swipeeId else null
            }
            .toSet()
    }

    /**
     * For every right-swiped user without an active match chat, runs checkForMatch
     * and, on a reciprocal right swipe, createOrUpdateChatOnMatch.
     * [excludedIds] are skipped.
     * Returns the number of chats created or updated.
     */
    suspend fun backfillMissingMatchChats(
        userId: String,
        excludedIds: Set<String> = emptySet()
    ): Int {
        // A failed swipe read returns 0, the same as having no right swipes.
        val rightSwiped = try {
            getRightSwipedUserIds(userId)
        } catch (_: Exception) {
            return 0
        }
        if (rightSwiped.isEmpty()) return 0
        // A failed read is passed on, so no match chat is rewritten on a guess.
        val existing = getActiveMatchUserIds(userId)
        var created = 0
        for (swipeeId in rightSwiped) {
            if (swipeeId == userId) continue
            // The support account is never backfilled
            if (swipeeId == ChatRepository.SUPPORT_AGENT_ID) continue
            if (swipeeId in existing || swipeeId in excludedIds) continue
            try {
                val reciprocal = checkForMatch(userId, swipeeId)
                if (reciprocal) {
                    createOrUpdateChatOnMatch(userId, swipeeId)
                    created++
                }
            } catch (_: Exception) {
                // A failure for one user skips only that user. The count includes only chats
                // actually written.
                continue
            }
        }
        return created
    }

    /**
     * Records a swipe on a user.
     * If a swipe for the same (swiperId, swipeeId) exists, its direction and timestamp are updated.
     * Direction "skip" records nothing.
     */
    suspend fun recordSwipe(swiperId: String, swipeeId: String, direction: String) {
        // "skip" returns before any read or write.
        if (direction == "skip") return
        val col = db.collection("swipes")
        val existing = col
            .whereEqualTo("swiperId", swiperId)
            .whereEqualTo("swipeeId", swipeeId)
            .limit(1)
            .get()
            .await()
        // With limit(1), only one existing document is updated even if several match the pair.
        if (!existing.isEmpty) {
            val docRef = existing.documents[0].reference
            docRef.update(
                mapOf(
                    "direction" to direction,
                    "timestamp" to FieldValue.serverTimestamp()
                )
            ).await()
        } else {
            col.add(
                mapOf(
                    "swiperId" to swiperId,
                    "swipeeId" to swipeeId,
                    "direction" to direction,
                    "timestamp" to FieldValue.serverTimestamp()
                )
            ).await()
        }
    }

    /**
     * Whether the other user has swiped right on the swiper. True means a match.
     */
    suspend fun checkForMatch(swiperId: String, swipeeId: String): Boolean {
        // The roles are reversed here: the swipee is looked up as the swiper of a right swipe on
        // the caller.
        val snap = db.collection("swipes")
            .whereEqualTo("swiperId", swipeeId)
            .whereEqualTo("swipeeId", swiperId)
            .whereEqualTo("direction", "right")
            .limit(1)
            .get()
            .await()
        return !snap.isEmpty
    }

    /**
     * Creates or updates the chat document for a match.
     * chatId = [userId1, userId2].sorted().joinToString("_").
     * Sets participants, participantDetails, matchStatus "active" and updatedAt (merged);
     * participantDetails already stored for other users are kept.
     * A new document also gets createdAt and lastMessage null.
     * Returns: chatId.
     */
    suspend fun createOrUpdateChatOnMatch(userId1: String, userId2: String): String {
        // Sorting makes the id independent of argument order, e.g. ("b", "a") and ("a", "b") both
        // give "a_b".
        val sorted = listOf(userId1, userId2).sorted()
        val chatId = sorted.joinToString("_")
        val ref = db.collection("chats").document(chatId)
        // A failed read is passed on, so an existing chat is never taken for a new one.
        val snap = ref.get().await()
        val isNewDoc = !snap.exists()

        val prof1 = ProfileRepository(db).getOrCreateProfile(userId1)
        val prof2 = ProfileRepository(db).getOrCreateProfile(userId2)

        val details = mutableMapOf<String, Any?>()
        details[userId1] = detailsFor(prof1)
        details[userId2] = detailsFor(prof2)

        // If doc exists, preserve previously stored details and merge ours.
        if (!isNewDoc) {
            // The freshly built details for the two participants take precedence. Stored entries
            // are only added for other uids.
            val existing = snap.get("participantDetails") as? Map<*, *>
            existing?.forEach { (key, data) ->
                val uid = key as String
                if (!details.containsKey(uid)) {
                    details[uid] = data
                }
            }
        }

        val payload = mutableMapOf<String, Any?>(
            "participants" to sorted,
            "participantDetails" to details,
            "matchStatus" to "active",
            "updatedAt" to FieldValue.serverTimestamp()
        )
        if (isNewDoc) {
            payload["createdAt"] = FieldValue.serverTimestamp()
            payload["lastMessage"] = null
        }

        // Merge keeps fields missing from the payload, such as createdAt and lastMessage of an
        // existing chat.
        ref.set(payload, SetOptions.merge()).await()

        return chatId
    }

    private fun detailsFor(profile: UserProfile): Map<String, Any> {
        return mapOf(
            "name" to profile.name,
            "photos" to profile.photos,
            "primaryPhotoIndex" to profile.primaryPhotoIndex
        )
    }

    /**
     * Returns the other participants' userIds of the given user's active matches.
     * query participants array_contains userId + matchStatus == "active"
     */
    suspend fun getActiveMatchUserIds(userId: String): Set<String> {
        // A failed query is passed on: an empty set would read as no matches at all.
        val snap = db.collection("chats")
            .whereArrayContains("participants", userId)
            .whereEqualTo("matchStatus", "active")
            .get()
            .await()
        return try {
            snap.documents
                .flatMap { doc ->
                    val participants = doc.get("participants") as? List<*> ?: return@flatMap emptyList<String>()
                    // The caller's own id is removed, so only the other participants remain.
                    participants.filterIsInstance<String>().filter { it != userId }
                }
                .toSet()
        } catch (_: Exception) {
            emptySet()
        }
    }
}
