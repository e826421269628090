/*
 * Writes a finished game's archetype, score vector and choice log into the user's Firestore
 * profile. It can also park the same result in SharedPreferences as one JSON string, which
 * claimPendingResult later writes under a user ID before deleting the local copy. Only one pending
 * result exists at a time, because every save overwrites the same key.
 */
package com.zenmevo.data

import android.content.Context
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class ChaptersRepository(private val db: FirebaseFirestore = FirebaseFirestore.getInstance()) {

    suspend fun saveGameResults(
        userId: String,
        archetypeId: String,
        psychVector: Map<String, Double>,
        rawChoices: List<RawChoice>
    ) {
        // Merging keeps the profile's other fields. Both timestamps are set by the server in the
        // same write, so they share one server time rather than the device clock.
        db.collection("userProfiles").document(userId).set(
            mapOf(
                "archetype" to archetypeId,
                "psychVector" to psychVector,
                "rawChoices" to rawChoices.map { it.toMap() },
                "gameCompletedAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            ),
            SetOptions.merge()
        ).await()
    }

    // -----------------------------------------------------------------------
    // Cache game results in SharedPreferences
    // -----------------------------------------------------------------------

    data class PendingResult(
        val archetypeId: String,
        val psychVector: Map<String, Double>,
        val rawChoices: List<RawChoice>
    )

    private fun prefs(context: Context) =
        context.getSharedPreferences("lalita_chapters", Context.MODE_PRIVATE)

    /**
     * A null timestamp is left out entirely, and loadPendingResult reads its absence back as null
     * through has().
     */
    fun savePendingResult(context: Context, result: PendingResult) {
        val obj = JSONObject().apply {
            put("archetype", result.archetypeId)
            put("psychVector", JSONObject(result.psychVector))
            put("rawChoices", JSONArray(result.rawChoices.map { choice ->
                JSONObject().apply {
                    put("phaseId", choice.phaseId)
                    put("question", choice.question)
                    put("optionId", choice.optionId)
                    choice.timestamp?.let { put("timestamp", it) }
                }
            }))
        }
        /**
         * apply() writes in the background; because the key is fixed, a new result replaces any
         * earlier pending one.
         */
        prefs(context).edit().putString("pending_archetype", obj.toString()).apply()
    }

    fun loadPendingResult(context: Context): PendingResult? {
        // Returns null when nothing is stored. Missing fields fall back to opt defaults, such as 0
        // for the question and NaN for a score, so a partial record still loads.
        val json = prefs(context).getString("pending_archetype", null) ?: return null
        return try {
            val obj = JSONObject(json)
            val psychVector = buildMap<String, Double> {
                val pv = obj.optJSONObject("psychVector")
                pv?.keys()?.forEach { put(it, pv.optDouble(it)) }
            }
            val rawChoices = buildList {
                val arr = obj.optJSONArray("rawChoices")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole load.
                        val item = arr.optJSONObject(i) ?: continue
                        add(
                            RawChoice(
                                phaseId = item.optString("phaseId"),
                                question = item.optInt("question"),
                                optionId = item.optString("optionId"),
                                timestamp = if (item.has("timestamp")) item.optLong("timestamp") else null
                            )
                        )
                    }
                }
            }
            PendingResult(
                archetypeId = obj.optString("archetype"),
                psychVector = psychVector,
                rawChoices = rawChoices
            )
        } catch (_: Exception) {
            // Unparseable JSON is treated like no pending result, but the stored string stays
            // until it is cleared.
            null
        }
    }

    fun clearPendingResult(context: Context) {
        prefs(context).edit().remove("pending_archetype").apply()
    }

    /** Returns true if a pending result was found and saved to Firestore. */
    suspend fun claimPendingResult(context: Context, userId: String): Boolean {
        // Returns false without any network call when nothing is stored.
        val pending = loadPendingResult(context) ?: return false
        // A blank archetype marks an unusable record, so it is deleted rather than merged into the
        // profile.
        if (pending.archetypeId.isBlank()) {
            clearPendingResult(context)
            return false
        }
        // Clearing happens only after the awaited save succeeds, so a failed write throws and
        // leaves the pending result for a later attempt.
        saveGameResults(userId, pending.archetypeId, pending.psychVector, pending.rawChoices)
        clearPendingResult(context)
        return true
    }
}
