package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Discovery filters and privacy/notification settings in `userPreferences/{uid}`.
 */
class PreferencesRepository(
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    private fun prefsRef(userId: String) = db.collection("userPreferences").document(userId)

    /** Loads the preferences, writing the defaults first when the document is missing. */
    suspend fun getOrCreatePreferences(userId: String): UserPreferences {
        val snap = prefsRef(userId).get().await()
        if (!snap.exists()) {
            val defaults = UserPreferences()
            prefsRef(userId).set(defaults.toMap()).await()
            return defaults
        }
        return UserPreferences.fromMap(snap.data ?: emptyMap())
    }

    suspend fun savePreferences(userId: String, prefs: UserPreferences) {
        prefsRef(userId).set(prefs.toMap()).await()
    }
}
