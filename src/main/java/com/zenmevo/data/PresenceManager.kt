package com.zenmevo.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

object PresenceManager {

    private fun statusRef(userId: String): DatabaseReference =
        FirebaseDatabase.getInstance()
            .reference
            .child("status")
            .child(userId)

    /**
     * Marks the user online (visible = true) or offline (as invisible).
     *
     * The visible state is written first (`setValue`) and, once confirmed, the
     * `onDisconnect` is registered that leaves the user offline if the app closes
     * abruptly. Any error is swallowed and NOT passed on.
     */
    suspend fun setOnline(userId: String, isVisible: Boolean) {
        val ref = statusRef(userId)
        runCatching {
            ref.setValue(mapOf("isOnline" to isVisible, "lastChanged" to ServerValue.TIMESTAMP)).await()
            // Registered only after the online write succeeds, so the server writes offline on an
            // abrupt disconnect; if that first write fails, no handler is set.
            ref.onDisconnect().setValue(mapOf("isOnline" to false, "lastChanged" to ServerValue.TIMESTAMP)).await()
        }
    }

    suspend fun setOffline(userId: String) {
        runCatching {
            statusRef(userId).setValue(
                mapOf("isOnline" to false, "lastChanged" to ServerValue.TIMESTAMP)
            ).await()
        }
    }

    /**
     * Reasserts presence WITHOUT touching the `onDisconnect`.
     *
     * The heartbeat renews `lastChanged` (the freshness of the online state) with a
     * single write; any error is swallowed and not passed on.
     */
    suspend fun heartbeat(userId: String, isVisible: Boolean) {
        runCatching {
            val ref = statusRef(userId)
            // Overwrites the whole node but leaves any earlier onDisconnect in place, so a later
            // disconnect still writes offline.
            ref.setValue(mapOf("isOnline" to isVisible, "lastChanged" to ServerValue.TIMESTAMP)).await()
        }
    }

    fun observeStatus(userId: String): Flow<UserStatus> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing or non-boolean value counts as offline; lastChanged stays null when
                // absent.
                val isOnline = snapshot.child("isOnline").getValue(Boolean::class.java) ?: false
                val lastChanged = snapshot.child("lastChanged").getValue(Long::class.java)
                trySend(UserStatus(isOnline = isOnline, lastChangedMillis = lastChanged))
            }

            override fun onCancelled(error: DatabaseError) {}
        }

        statusRef(userId).addValueEventListener(listener)

        // Removing through a new reference to the same path detaches this listener when the
        // collector stops.
        awaitClose {
            statusRef(userId).removeEventListener(listener)
        }
    }
}

/** Window in ms within which an online status counts as live. */
const val ONLINE_FRESHNESS_MS = 60_000L
