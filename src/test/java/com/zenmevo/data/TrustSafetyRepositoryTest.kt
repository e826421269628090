/*
 * Tests TrustSafetyRepository against a reset Firestore, reading the blocks and reports
 * collections back directly through all. Blocking writes one document per blocker and blocked
 * pair. Reporting writes one report per pair and also blocks the reported user. getBlockedUsers
 * joins the blocked ids with userProfiles to give names and main photos.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TrustSafetyRepository: block, unblock, report (which blocks too) and the blocked-users list. */
@RunWith(RobolectricTestRunner::class)
class TrustSafetyRepositoryTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val repo = TrustSafetyRepository()

    @Before
    fun reset() = FirebaseFirestore.reset()

    private fun all(collection: String) = db.collection(collection).get().get().documents

    @Test
    fun blockIsOnePerPairNeverSelfAndUnblockUndoesIt() = runBlocking<Unit> {
        // Blocking oneself writes nothing. Blocking b twice leaves one document, and c's block on
        // a is separate, so there are 2 in all.
        repo.blockUser("a", "a")
        assertEquals(emptySet<String>(), repo.getBlockedUserIds("a"))
        repo.blockUser("a", "b")
        repo.blockUser("a", "b")
        repo.blockUser("c", "a")
        assertEquals(2, all("blocks").size)
        assertEquals(setOf("b"), repo.getBlockedUserIds("a"))
        repo.unblockUser("a", "b")
        assertEquals(emptySet<String>(), repo.getBlockedUserIds("a"))
        // Unblocking removes only a's block on b; c's block on a stays.
        assertEquals(setOf("a"), repo.getBlockedUserIds("c"))
    }

    @Test
    fun reportIsOnePerPairTrimmedAndBlocks() = runBlocking<Unit> {
        // A self-report writes neither a report nor a block.
        repo.reportUser("a", "a", "Spam", "me")
        assertEquals(0, all("reports").size + all("blocks").size)
        // The details are trimmed, the report starts with status "open", and b is blocked as well.
        repo.reportUser("a", "b", "Spam", "  rude \n")
        val doc = all("reports").single()
        assertEquals(listOf("a", "b", "Spam", "rude", "open"), listOf("reporterId", "reportedUserId", "reason", "details", "status").map { doc.getString(it) })
        assertEquals(setOf("b"), repo.getBlockedUserIds("a"))
        // A second report on the same pair replaces the first rather than adding another.
        repo.reportUser("a", "b", "Other", "")
        assertEquals("Other", all("reports").single().getString("reason"))
    }

    @Test
    fun blockedListNamesEveryoneAndSkipsSupportAndSelf() = runBlocking<Unit> {
        val profiles = db.collection("userProfiles")
        // c's main photo is at index 1, so "c1" is shown. b's index 5 is out of range and falls
        // back to "b0".
        profiles.document("c").set(UserProfile(name = "carl", photos = listOf("c0", "c1"), primaryPhotoIndex = 1).toMap()).get()
        profiles.document("b").set(UserProfile(name = "Bea", photos = listOf("b0"), primaryPhotoIndex = 5).toMap()).get()
        // e's name is blank and d has no profile, so both come back as "User" with no photo.
        profiles.document("e").set(UserProfile(name = " ").toMap()).get()
        // The agent id is blocked too, and "a_a" is written by hand as a self-block; the list must
        // leave out both.
        for (id in listOf("c", "b", "d", "e", "orMUVGbgXmgNS83ivOsmcgw9bRj1")) repo.blockUser("a", id)
        db.collection("blocks").document("a_a").set(mapOf("blockerId" to "a", "blockedId" to "a")).get()
        val list = repo.getBlockedUsers("a")
        // The named users come first, b then c; the two unnamed ones follow, and their order is
        // not checked.
        assertEquals(
            listOf(BlockedUser("b", "Bea", "b0"), BlockedUser("c", "carl", "c1")),
            list.take(2),
        )
        assertEquals(setOf(BlockedUser("d", "User", null), BlockedUser("e", "User", null)), list.drop(2).toSet())
        assertFalse(list.any { it.userId == "a" })
    }
}
