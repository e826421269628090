/*
 * Checks ChatRepository against Firestore, which is reset before each test, by reading the chats
 * document and its messages subcollection back directly. The id helpers are checked as pure
 * functions. sendMessage, createOrUpdateSupportChat and markMessagesAsRead run inside runBlocking,
 * and their writes are read back through chat, messages and last. Each test starts with no
 * documents, so anything it depends on, such as a sender's profile, is written first.
 */
package com.zenmevo.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.zenmevo.get
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatRepository: chat ids, the other participant, sending (lastMessage, rebuilt participants) and read marks. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    /**
     * The support agent's id. A support chat id embeds it as support_<agent>_<user>, with the
     * agent first whichever argument it was passed in.
     */
    private val agent = "orMUVGbgXmgNS83ivOsmcgw9bRj1"
    private val db get() = FirebaseFirestore.getInstance()
    private val repo = ChatRepository()

    @Before
    fun reset() = FirebaseFirestore.reset()

    /**
     * The get() at the end is the blocking extension imported from com.zenmevo, which waits for
     * the Firestore task and returns its result.
     */
    private fun chat(id: String) = db.collection("chats").document(id).get().get()
    /**
     * Ordered by timestamp ascending so index 0 is the first message sent; the read-flag lists
     * compared below depend on this order.
     */
    private fun messages(id: String) =
        db.collection("chats").document(id).collection("messages").orderBy("timestamp", Query.Direction.ASCENDING).get().get().documents
    /**
     * Parses the stored chat with Chat.fromMap; the !! throws if the chat document does not exist.
     */
    private fun last(id: String) = Chat.fromMap(id, chat(id).data!!).lastMessage

    @Test
    fun chatIdsAndOtherParticipant() {
        // A plain chat id is the two ids in sorted order, so ("b", "a") and ("a", "b") both give
        // "a_b".
        assertEquals("a_b", ChatRepository.getChatId("b", "a"))
        assertEquals("a_b", ChatRepository.getChatId("a", "b"))
        val support = "support_${agent}_u"
        assertEquals(support, ChatRepository.getChatId("u", agent))
        assertEquals(support, ChatRepository.getChatId(agent, "u"))
        assertTrue(ChatRepository.isSupportChat(support))
        assertEquals("b", ChatRepository.getOtherParticipantId("a_b", "a"))
        assertEquals("a", ChatRepository.getOtherParticipantId("a_b", "b"))
        assertEquals(agent, ChatRepository.getOtherParticipantId(support, "u"))
        assertEquals("u", ChatRepository.getOtherParticipantId(support, agent))
        // A user on neither side of a support chat gets null. The shorter "support_u" form still
        // resolves to the agent, and a self-chat like "a_a" has no other participant.
        assertNull(ChatRepository.getOtherParticipantId(support, "x"))
        assertEquals(agent, ChatRepository.getOtherParticipantId("support_u", "u"))
        assertNull(ChatRepository.getOtherParticipantId("a_a", "a"))
    }

    @Test
    fun sendTrimsRejectsBlankAndRebuildsAMissingChat() = runBlocking<Unit> {
        db.collection("userProfiles").document("a").set(UserProfile(userId = "a", name = "Ann", photos = listOf("pa")).toMap()).get()
        // Whitespace-only text is rejected with IllegalArgumentException before anything is
        // written, so no message exists afterwards.
        assertTrue(runCatching { repo.sendMessage("a_b", "a", "  \n ") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(messages("a_b").isEmpty())
        // The text is stored trimmed: "  hi " becomes "hi". The chat document did not exist, so
        // sending builds it, taking the participants from the id and a's details from a's profile.
        repo.sendMessage("a_b", "a", "  hi ")
        val m = ChatMessage.fromMap("", messages("a_b").single().data!!)
        assertEquals("a" to "hi", m.senderId to m.text)
        assertEquals(false, m.read)
        val c = Chat.fromMap("a_b", chat("a_b").data!!)
        assertEquals(Chat.LastMessage("hi", "a", false), c.lastMessage)
        assertEquals(listOf("a", "b"), c.participants)
        assertEquals(Chat.ParticipantDetails("Ann", "pa"), c.participantDetails["a"])
        // The unknown participant gets a fresh profile, and an entry.
        assertEquals(Chat.ParticipantDetails("", null), c.participantDetails["b"])
        assertTrue(db.collection("userProfiles").document("b").get().get().exists())
        // updatedAt must strictly increase on each send, and a later message from b replaces
        // lastMessage.
        val before = chat("a_b").getTimestamp("updatedAt")!!
        repo.sendMessage("a_b", "b", "yo")
        assertTrue(chat("a_b").getTimestamp("updatedAt")!! > before)
        assertEquals(Chat.LastMessage("yo", "b", false), last("a_b"))
    }

    @Test
    fun supportChatWelcomesOnceAndSystemMessagesNeverReplaceARealLastMessage() = runBlocking<Unit> {
        val id = repo.createOrUpdateSupportChat("u")
        assertEquals("support_${agent}_u", id)
        assertEquals(listOf("u", agent).sorted(), chat(id).get("participants"))
        // A new support chat opens with a welcome from the agent, which becomes lastMessage.
        assertEquals(agent, last(id)!!.senderId)
        assertTrue(last(id)!!.text.startsWith("Welcome"))
        repo.sendMessage(id, "u", "help")
        // A system message is stored but does not overwrite lastMessage, which stays the user's
        // "help".
        repo.sendMessage(id, agent, "note", isSystemMessage = true)
        assertEquals("help", last(id)!!.text)
        val created = chat(id).getTimestamp("createdAt")
        // Calling again on an existing support chat adds no second welcome, leaving 3 messages
        // (welcome, help, note), and keeps createdAt.
        repo.createOrUpdateSupportChat("u")
        assertEquals(3, messages(id).size)
        assertEquals("help", last(id)!!.text)
        assertEquals(created, chat(id).getTimestamp("createdAt"))
    }

    @Test
    fun markReadTouchesOnlyTheOtherSidesUnreadMessages() = runBlocking<Unit> {
        repo.sendMessage("a_b", "a", "1")
        repo.sendMessage("a_b", "b", "2")
        // When b marks the chat read, only a's message "1" flips; b's own "2" stays false, and
        // lastMessage.read follows the last message.
        repo.markMessagesAsRead("a_b", "b")
        assertEquals(listOf(true, false), messages("a_b").map { it.getBoolean("read") })
        // The last message is b's own: it stays unread for a.
        assertEquals(false, last("a_b")!!.read)
        repo.markMessagesAsRead("a_b", "a")
        assertEquals(listOf(true, true), messages("a_b").map { it.getBoolean("read") })
        assertEquals(true, last("a_b")!!.read)
    }
}
