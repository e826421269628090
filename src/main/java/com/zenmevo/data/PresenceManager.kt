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
     * Marca al usuario como online (visible = true) u offline (como invisible).
     *
     * Primero se escribe el estado visible (`setValue`) y, una vez confirmado, se
     * registra el `onDisconnect` que deja al usuario offline si la app se cierra de
     * forma abrupta. Cualquier error se traga y NO se propaga.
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
     * Reafirma la presencia SIN tocar el `onDisconnect`.
     *
     * El latido renueva `lastChanged` (frescura del estado online) con una única
     * escritura; cualquier error se traga y no se propaga.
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

/** Ventana en ms para dar por vivo el estado online. */
const val ONLINE_FRESHNESS_MS = 60_000L
