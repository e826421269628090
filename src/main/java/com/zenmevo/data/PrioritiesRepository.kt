/*
 * Stores each user's three chosen priorities in Firestore as a sorted list keyed by user id, and
 * finds other users whose stored list is identical. Saving and matching must sort the same way,
 * because the equality query compares whole arrays in order.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

class PrioritiesRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {

    suspend fun getUserPriorities(userId: String): List<String>? {
        val snap = db.collection("userPriorities").document(userId).get().await()
        if (!snap.exists()) return null
        // Gives null when the document or the field is missing or is not a list, and drops any
        // non-string entries.
        return (snap.get("priorities") as? List<*>)?.filterIsInstance<String>()
    }

    suspend fun saveUserPriorities(userId: String, priorities: List<String>) {
        require(priorities.size == 3) { "Exactly 3 priorities must be selected." }
        // Sorting makes ["b","a","c"] and ["c","a","b"] both store as ["a","b","c"], so they can
        // match.
        val sorted = priorities.sorted()
        db.collection("userPriorities").document(userId).set(
            mapOf(
                "priorities" to sorted,
                "submittedAt" to FieldValue.serverTimestamp()
            )
        ).await()
    }

    suspend fun findPriorityMatches(userId: String, priorities: List<String>): List<String> {
        if (priorities.size != 3) return emptyList()
        val sorted = priorities.sorted()

        val snap = db.collection("userPriorities")
            .whereEqualTo("priorities", sorted)
            .get()
            .await()

        return snap.documents
            .map { it.id }
            .filter { it != userId }
    }

    suspend fun getProfilesByIds(userIds: List<String>): List<UserProfile> {
        val profiles = mutableListOf<UserProfile>()
        for (id in userIds) {
            try {
                val snap = db.collection("userProfiles").document(id).get().await()
                if (snap.exists()) {
                    profiles.add(UserProfile.fromMap(id, snap.data ?: emptyMap()))
                }
            } catch (e: Exception) { /* skip */ }
        }
        return profiles
    }
}
