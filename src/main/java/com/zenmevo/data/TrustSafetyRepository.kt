/*
 * Records blocks and reports between users in Firestore and reads back a user's block list for
 * display. Each block or report lives in a document keyed by the ordered pair of user ids, so
 * repeating the action for the same pair rewrites one document instead of adding another.
 * Reporting a user writes the report and then blocks that user. The blocked-user list comes from a
 * query on the blocks collection, followed by one profile read per blocked id.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

class TrustSafetyRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    companion object {
        val REPORT_REASONS = listOf(
            "Spam",
            "Harassment",
            "Fake profile",
            "Inappropriate content",
            "Other"
        )

        /**
         * Ids are joined in argument order, so reporter "a" and reported "b" give "a_b", which
         * differs from "b_a" for the reverse direction.
         */
        fun reportDocId(reporterId: String, reportedUserId: String): String =
            "${reporterId}_${reportedUserId}"

        fun blockDocId(blockerId: String, blockedId: String): String =
            "${blockerId}_${blockedId}"
    }

    suspend fun blockUser(blockerId: String, blockedId: String) {
        // Blocking yourself is ignored and nothing is written.
        if (blockerId == blockedId) return
        // Merging into an existing pair's document keeps its other fields but sets createdAt again
        // to the current server time.
        db.collection("blocks")
            .document(blockDocId(blockerId, blockedId))
            .set(
                mapOf(
                    "blockerId" to blockerId,
                    "blockedId" to blockedId,
                    "createdAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()
    }

    suspend fun unblockUser(blockerId: String, blockedId: String) {
        db.collection("blocks")
            .document(blockDocId(blockerId, blockedId))
            .delete()
            .await()
    }

    suspend fun reportUser(reporterId: String, reportedUserId: String, reason: String, details: String) {
        if (reporterId == reportedUserId) return
        db.collection("reports")
            .document(reportDocId(reporterId, reportedUserId))
            .set(
                mapOf(
                    "reporterId" to reporterId,
                    "reportedUserId" to reportedUserId,
                    "reason" to reason,
                    "details" to details.trim(),
                    "status" to "open",
                    "createdAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .await()

        // This runs only after the report write succeeds; if that write throws, no block is
        // created.
        blockUser(reporterId, reportedUserId)
    }

    suspend fun getBlockedUserIds(userId: String): Set<String> {
        val snap = db.collection("blocks")
            .whereEqualTo("blockerId", userId)
            .get()
            .await()
        // Documents without a blockedId string are dropped, and the set removes duplicates.
        return snap.documents.mapNotNull { it.getString("blockedId") }.toSet()
    }

    suspend fun getBlockedUsers(userId: String): List<BlockedUser> {
        val ids = getBlockedUserIds(userId)
        if (ids.isEmpty()) return emptyList()

        return ids.mapNotNull { blockedId ->
            // Skip the support account and the user themself
            if (blockedId == ChatRepository.SUPPORT_AGENT_ID || blockedId == userId) return@mapNotNull null
            // Any failure while reading or parsing the profile gives the placeholder name "User"
            // with no photo, so one bad profile does not fail the whole list.
            val (name, photo) = runCatching {
                val doc = db.collection("userProfiles").document(blockedId).get().await()
                if (!doc.exists()) Pair("User", null)
                else {
                    val profile = UserProfile.fromMap(blockedId, doc.data ?: emptyMap())
                    // Uses the primary photo when its index is in range, otherwise the first
                    // photo, otherwise null.
                    Pair(
                        profile.name.ifBlank { "User" },
                        profile.photos.getOrNull(profile.primaryPhotoIndex) ?: profile.photos.firstOrNull()
                    )
                }
            }.getOrDefault(Pair("User", null))

            BlockedUser(
                userId = blockedId,
                name = name,
                photoUrl = photo
            )
        }.sortedBy { it.name.lowercase() }
    }

}
