/*
 * Removes the signed-in user's stored records in a fixed order and deletes the auth account last.
 * Each step awaits its task, so the first failure throws and every later step, including the
 * account deletion, is skipped.
 */
package com.zenmevo.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

// Deletes the signed-in user's data (profile, preferences, priorities, their swipes and blocks,
// presence status), then the auth account itself.
class AccountRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
) {
    suspend fun deleteAccount() {
        // Throws before any data is touched when nobody is signed in.
        val user = auth.currentUser ?: throw IllegalStateException("Not signed in")
        val uid = user.uid
        for (collection in listOf("userProfiles", "userPreferences", "userPriorities")) {
            db.collection(collection).document(uid).delete().await()
        }
        // Only documents whose swiperId or blockerId equals the uid match the query. Each one is
        // then deleted in turn, one await at a time.
        for ((collection, field) in listOf("swipes" to "swiperId", "blocks" to "blockerId")) {
            db.collection(collection).whereEqualTo(field, uid).get().await()
                .documents.forEach { it.reference.delete().await() }
        }
        FirebaseDatabase.getInstance().reference.child("status").child(uid).setValue(null).await()
        user.delete().await()
    }
}
