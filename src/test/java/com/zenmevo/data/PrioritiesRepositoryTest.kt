/*
 * Checks PrioritiesRepository, which stores each user's three priorities in sorted order and finds
 * other users whose stored set equals a given one. Firestore is reset before each test.
 * getProfilesByIds reads userProfiles and drops ids that have no document.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PrioritiesRepository: exactly three priorities, matched with everyone who chose the same three in any order. */
@RunWith(RobolectricTestRunner::class)
class PrioritiesRepositoryTest {
    private val repo = PrioritiesRepository()

    @Before
    fun reset() = FirebaseFirestore.reset()

    @Test
    fun exactlyThreeAreSavedSorted() = runBlocking<Unit> {
        assertNull(repo.getUserPriorities("a"))
        // A list of two is rejected with IllegalArgumentException, and nothing is stored.
        assertTrue(runCatching { repo.saveUserPriorities("a", listOf("x", "y")) }.exceptionOrNull() is IllegalArgumentException)
        assertNull(repo.getUserPriorities("a"))
        repo.saveUserPriorities("a", listOf("Trust", "Family", "Growth"))
        // The priorities are stored sorted, so reading back gives Family, Growth, Trust whatever
        // order they were saved in.
        assertEquals(listOf("Family", "Growth", "Trust"), repo.getUserPriorities("a"))
    }

    @Test
    fun matchesAreOthersWithTheSameThreeInAnyOrder() = runBlocking<Unit> {
        repo.saveUserPriorities("a", listOf("x", "y", "z"))
        repo.saveUserPriorities("b", listOf("z", "x", "y"))
        repo.saveUserPriorities("c", listOf("x", "y", "w"))
        // The order of the query list does not matter. a itself is left out, and c differs in one
        // priority; a list of only two priorities matches nobody.
        assertEquals(listOf("b"), repo.findPriorityMatches("a", listOf("y", "z", "x")))
        assertEquals(emptyList<String>(), repo.findPriorityMatches("a", listOf("x", "y")))
        FirebaseFirestore.getInstance().collection("userProfiles").document("b").set(UserProfile(name = "Bea").toMap()).get()
        // "gone" has no profile document and is skipped. The stored map carries no userId, yet the
        // result has "b", the document's id.
        assertEquals(listOf("b" to "Bea"), repo.getProfilesByIds(listOf("b", "gone")).map { it.userId to it.name })
    }
}
