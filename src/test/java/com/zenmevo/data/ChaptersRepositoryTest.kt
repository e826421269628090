/*
 * Runs under Robolectric so that ChaptersRepository gets real SharedPreferences alongside the
 * FirebaseFirestore instance that each test resets. Before each test, Firestore is reset and the
 * device-kept result is cleared, so no test sees another's data. A result is saved on the device
 * and read back, then claimed onto a profile document, which clears it. A blank or unreadable
 * result is never written to the profile.
 */
package com.zenmevo.data

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ChaptersRepository's pending result: a guest's game kept on the device, claimed onto the profile after sign-up. */
@RunWith(RobolectricTestRunner::class)
class ChaptersRepositoryTest {
    /**
     * A getter rather than a stored value, so the context is fetched from the current test's
     * application on every use.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val repo = ChaptersRepository()
    private val vector = mapOf("empathy" to 7.5, "values" to 2.0)
    /**
     * One choice carries a timestamp and the other leaves it unset, so both cases go through the
     * round trip.
     */
    private val choices = listOf(RawChoice("morning", 1, "a", 1234L), RawChoice("storm", 2, "d"))

    @Before
    fun reset() {
        FirebaseFirestore.reset()
        // Both stores are reset together because claiming reads the device copy and writes to
        // Firestore.
        repo.clearPendingResult(context)
    }

    private fun profile(uid: String) = FirebaseFirestore.getInstance().collection("userProfiles").document(uid).get().get()

    @Test
    fun pendingResultReadsBackAndANewerOneReplacesIt() {
        // With nothing saved, loading returns null.
        assertNull(repo.loadPendingResult(context))
        // The second save replaces this one entirely, and nothing of "river" is read back.
        repo.savePendingResult(context, ChaptersRepository.PendingResult("river", mapOf("risk" to 1.0), emptyList()))
        val result = ChaptersRepository.PendingResult("harbor", vector, choices)
        repo.savePendingResult(context, result)
        // A missing timestamp stays null rather than 0.
        assertEquals(result, repo.loadPendingResult(context))
    }

    @Test
    fun claimSavesOntoTheProfileOnceAndClears() = runBlocking<Unit> {
        // Nothing is pending yet, so claiming returns false before any profile exists.
        assertFalse(repo.claimPendingResult(context, "u"))
        // The profile already holds a name, which shows that the claim merges fields rather than
        // replacing the document.
        FirebaseFirestore.getInstance().collection("userProfiles").document("u").set(mapOf("name" to "Ann")).get()
        repo.savePendingResult(context, ChaptersRepository.PendingResult("harbor", vector, choices))
        assertTrue(repo.claimPendingResult(context, "u"))
        val doc = profile("u")
        assertEquals("Ann", doc.getString("name"))
        // The completion time is written as a Firestore Timestamp.
        assertTrue(doc.get("gameCompletedAt") is Timestamp)
        val read = UserProfile.fromMap("u", doc.data!!)
        assertEquals("harbor", read.archetype)
        assertEquals(vector, read.psychVector)
        assertEquals(choices, read.rawChoices)
        assertNull(repo.loadPendingResult(context))
        // A successful claim cleared the pending result, so a second claim returns false.
        assertFalse(repo.claimPendingResult(context, "u"))
    }

    @Test
    fun blankOrUnreadablePendingResultIsNotClaimed() = runBlocking<Unit> {
        repo.savePendingResult(context, ChaptersRepository.PendingResult(" ", vector, choices))
        // An archetype made only of a space counts as blank and is refused.
        assertFalse(repo.claimPendingResult(context, "u"))
        // A blank archetype is discarded; nothing is written.
        assertNull(repo.loadPendingResult(context))
        assertFalse(profile("u").exists())
        val prefs = context.getSharedPreferences("lalita_chapters", Context.MODE_PRIVATE)
        // Puts text under the archetype key that cannot be parsed, bypassing savePendingResult.
        prefs.edit().putString("pending_archetype", "{oops").commit()
        assertFalse(repo.claimPendingResult(context, "u"))
        // Unlike a blank result, an unreadable value stays in place after the failed claim.
        assertEquals("{oops", prefs.getString("pending_archetype", null))
        assertFalse(profile("u").exists())
    }
}
