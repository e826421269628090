package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

// Reads the user's own donation history from the top-level `allDonations` collection
// (one document per individual donation), filtered by user and newest first.
// The running total is read from the user's own `userProfiles/{userId}/totalDonationAmount`
// (a single document, not an aggregation query).
class DonateRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    // Records without a donation date are skipped.
    suspend fun getDonationHistory(userId: String): List<DonationRecord> {
        // Firestore needs a composite index to filter on userId and sort on donationDate. Its
        // orderBy also leaves out documents that lack the donationDate field.
        return db.collection("allDonations")
            .whereEqualTo("userId", userId)
            .orderBy("donationDate", Query.Direction.DESCENDING)
            .get().await()
            .documents.mapNotNull { doc -> DonationRecord.fromMap(doc.id, doc.data ?: emptyMap()) }
    }

    // Single-document read; a missing or non-numeric field counts as 0.
    suspend fun getTotalDonated(userId: String): Double {
        val snap = db.collection("userProfiles").document(userId).get().await()
        // A missing profile document gives null data and falls to 0.0. The Number cast accepts
        // both Long and Double, since Firestore returns whole numbers as Long.
        return (snap.data?.get("totalDonationAmount") as? Number)?.toDouble() ?: 0.0
    }
}
