/*
 * Exercises DiscoveryRepository against a reset Firestore. It covers the discovery feed read from
 * userProfiles by randomSortId, swipe records in the swipes collection, the match check that needs
 * both users' right swipes, and the chat documents made for matches. completeProfile sets up a
 * profile, and its lambda adjusts fields on a copy, such as randomSortId. Backfill ties these
 * parts together: it reads reciprocal right swipes and creates any chats still missing for them.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.completeProfile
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

/** DiscoveryRepository: the feed's pages, swipes, reciprocal matches, match chats and their backfill. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryRepositoryTest {
    private val agent = "orMUVGbgXmgNS83ivOsmcgw9bRj1"
    private val db get() = FirebaseFirestore.getInstance()
    private val repo = DiscoveryRepository()

    @Before
    fun reset() = FirebaseFirestore.reset()

    private fun swipes() = db.collection("swipes").get().get().documents
    private fun chat(id: String) = db.collection("chats").document(id).get().get()

    @Test
    fun feedSkipsSelfAndPhotolessProfilesAndPagesByTheLastFetchedDocument() = runBlocking<Unit> {
        completeProfile("me", "Me") { it.copy(randomSortId = 0.5) }
        completeProfile("low", "Low") { it.copy(randomSortId = 0.1) }
        completeProfile("p", "P") { it.copy(randomSortId = 0.6) }
        completeProfile("bare", "Bare") { it.copy(randomSortId = 0.8, photos = emptyList()) }
        val page = repo.getPaginatedProfiles("me", null, 0.2)
        assertEquals(listOf("p"), page.profiles.map { it.userId })
        assertEquals("bare", page.lastVisible!!.id)
        // Paging past "bare" finds nothing, and an empty page has a null cursor.
        val next = repo.getPaginatedProfiles("me", page.lastVisible, 0.2)
        assertTrue(next.profiles.isEmpty())
        assertNull(next.lastVisible)
        // A cursor wins over the start point.
        assertEquals(listOf("p"), repo.getPaginatedProfiles("me", db.collection("userProfiles").document("low").get().get(), 0.9).profiles.map { it.userId })
    }

    @Test
    fun swipesAreOnePerPairAndMatchesNeedTheOthersRightSwipe() = runBlocking<Unit> {
        // "skip" writes nothing. Repeated swipes by a on b leave one document, and the right swipe
        // wins, as getRightSwipedUserIds shows.
        repo.recordSwipe("a", "b", "skip")
        assertTrue(swipes().isEmpty())
        repo.recordSwipe("a", "b", "left")
        repo.recordSwipe("a", "b", "right")
        repo.recordSwipe("a", "c", "left")
        // A direction other than left or right, written directly, counts toward the 3 documents,
        // but getSwipedUserIds leaves d out and gives only b and c.
        db.collection("swipes").add(mapOf("swiperId" to "a", "swipeeId" to "d", "direction" to "up")).get()
        assertEquals(3, swipes().size)
        assertEquals(setOf("b", "c"), repo.getSwipedUserIds("a"))
        assertEquals(setOf("b"), repo.getRightSwipedUserIds("a"))
        // A match needs the other side's right swipe. b's left swipe is not enough, and once b
        // swipes right the match holds in both directions.
        assertFalse(repo.checkForMatch("a", "b"))
        repo.recordSwipe("b", "a", "left")
        assertFalse(repo.checkForMatch("a", "b"))
        repo.recordSwipe("b", "a", "right")
        assertTrue(repo.checkForMatch("a", "b"))
        assertTrue(repo.checkForMatch("b", "a"))
    }

    @Test
    fun matchChatIsSharedAndKeepsItsHistory() = runBlocking<Unit> {
        completeProfile("a", "Ann")
        completeProfile("b", "Bob")
        // The chat id is the sorted pair whatever the argument order. A new match chat has
        // matchStatus "active" and an explicit null lastMessage.
        assertEquals("a_b", repo.createOrUpdateChatOnMatch("b", "a"))
        val first = chat("a_b")
        assertEquals(listOf("a", "b"), first.get("participants"))
        assertEquals("active", first.getString("matchStatus"))
        assertTrue(first.data!!.containsKey("lastMessage") && first.get("lastMessage") == null)
        val created = first.getTimestamp("createdAt")!!
        // Simulates later activity: a lastMessage and a details entry for a third id are added,
        // then a is renamed.
        db.collection("chats").document("a_b").update(mapOf("lastMessage" to mapOf("text" to "hi"), "participantDetails.x" to mapOf("name" to "X"))).get()
        completeProfile("a", "Anna")
        // Re-matching refreshes a's name from Ann to Anna but keeps createdAt, lastMessage and the
        // unrelated "x" entry.
        assertEquals("a_b", repo.createOrUpdateChatOnMatch("a", "b"))
        val c = Chat.fromMap("a_b", chat("a_b").data!!)
        assertEquals(created, chat("a_b").getTimestamp("createdAt"))
        assertEquals("hi", c.lastMessage!!.text)
        assertEquals(listOf("Anna", "Bob", "X"), listOf("a", "b", "x").map { c.participantDetails[it]!!.name })
    }

    @Test
    fun backfillCreatesChatsOnlyForNewReciprocalMatches() = runBlocking<Unit> {
        // a swipes right on everyone, including the agent and itself; b, c, e and the agent swipe
        // back, but d does not.
        for (other in listOf("b", "c", "d", "e", agent, "a")) repo.recordSwipe("a", other, "right")
        for (other in listOf("b", "c", "e", agent)) repo.recordSwipe(other, "a", "right")
        // a_c already exists, so the active matches start as just c.
        repo.createOrUpdateChatOnMatch("a", "c")
        assertEquals(setOf("c"), repo.getActiveMatchUserIds("a"))
        // Only b gets a new chat: c already has one, e is excluded, d never swiped back, and no
        // chat is made with a itself or with the agent, so the count is 1.
        assertEquals(1, repo.backfillMissingMatchChats("a", excludedIds = setOf("e")))
        assertTrue(chat("a_b").exists())
        listOf("a_e", "a_d", "a_a", listOf("a", agent).sorted().joinToString("_")).forEach { assertFalse(it, chat(it).exists()) }
        assertEquals(setOf("b", "c"), repo.getActiveMatchUserIds("a"))
        // A second run finds nothing new, and a user with no swipes gives 0.
        assertEquals(0, repo.backfillMissingMatchChats("a", excludedIds = setOf("e")))
        assertEquals(0, repo.backfillMissingMatchChats("nobody"))
    }
}
