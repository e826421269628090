/*
 * Exercises the chat screens end to end under Robolectric: the chats list, a one-to-one chat, the
 * public chatroom, and opening a chat from a launch intent's chatId extra. Before each test two
 * verified, completed users swipe right on each other through DiscoveryRepository, so a chat
 * exists between them. Tests that do not sign in explicitly act as ann, the user created last, as
 * the sender checks show. Messages from the other side are written straight through
 * ChatRepository. Firestore is then read back to check read flags, reports and blocks.
 */
package com.zenmevo.jobs

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.MainActivity
import com.zenmevo.R
import com.zenmevo.click
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.data.ChatRepository
import com.zenmevo.data.DiscoveryRepository
import com.zenmevo.data.PresenceManager
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 13 (chats list), 14 (chat), 15 (public chatroom) and 22 (a chat notification's tap opens the chat). */
@RunWith(RobolectricTestRunner::class)
class ChatsJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var ann: String
    private lateinit var bob: String
    /**
     * Holds the id returned by createOrUpdateChatOnMatch; it keys the chats/ path that the message
     * queries read.
     */
    private lateinit var chatId: String

    @Before fun matched() {
        startStandIns()
        bob = verifiedUser("bob@example.com").also { completeProfile(it, "Bob") }
        ann = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
        chatId = runBlocking {
            DiscoveryRepository().run {
                // Both right swipes are recorded before the match check; check throws
                // IllegalStateException and fails setup if they are not seen as a match.
                recordSwipe(bob, ann, "right"); recordSwipe(ann, bob, "right")
                check(checkForMatch(ann, bob)); createOrUpdateChatOnMatch(ann, bob)
            }
        }
    }

    /**
     * Waiting for the pass button confirms the feed is shown, and 500 ms more lets navigation
     * settle before the chats icon is clicked.
     */
    private fun openChats() { compose.waitForText(text(R.string.discovery_pass)); compose.passTime(500); compose.clickIcon(R.string.chat_chats) }
    /**
     * Switches the signed-in account by email with a fixed password while the app keeps running;
     * the list test relies on the screen following that change.
     */
    private fun signIn(email: String) { FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123").get() }
    private fun bobSays(msg: String) = runBlocking { ChatRepository().sendMessage(chatId, bob, msg) }
    private fun doc(c: String, id: String) = FirebaseFirestore.getInstance().collection(c).document(id).get().get()
    private fun messages() = FirebaseFirestore.getInstance().collection("chats/$chatId/messages").get().get().documents
    /**
     * Returns the top of the text's node in root coordinates; a smaller value is higher on screen,
     * which is how message order is checked.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun chatsListShowsMatchLiveAndHidesBlocked() {
        signIn("bob@example.com")
        launchApp(); openChats()
        compose.waitForText("Ann")
        // Signing in as ann switches the open list to ann's chats without relaunching.
        signIn("ann@example.com"); openChats()
        // bob's presence is set only after ann's list is open, so the online marker proves a live
        // update.
        runBlocking { PresenceManager.setOnline(bob, true) }
        compose.waitForText("Bob")
        compose.onNodeWithText(text(R.string.chat_no_messages_yet)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.chat_online)).assertExists()
        bobSays("Hello Ann")
        compose.waitForText("Hello Ann")
        compose.click("Bob"); compose.clickIcon(R.string.trust_more_options)
        // The first click picks block from the menu and the second presses the button with the
        // same text that then appears.
        compose.click(text(R.string.trust_block)); compose.click(text(R.string.trust_block))
        compose.waitForText(text(R.string.trust_you_won_t_see_their_profile_or_chats_again_yo))
        compose.clickIcon(R.string.common_back)
        // Only the blocked match existed, so the empty-list text shows that the chat is hidden,
        // not just moved.
        compose.waitForText(text(R.string.chat_no_chats_yet))
        compose.onNodeWithText("Bob").assertDoesNotExist()
    }

    @Test fun chatSendsReceivesMarksReadAndReports() {
        runBlocking { PresenceManager.setOnline(bob, true) }
        bobSays("Hello Ann")
        launchApp(); openChats()
        compose.waitForText("Hello Ann")
        // Before the chat is opened the message is unread; opening it and passing 500 ms must flip
        // read to true.
        assertEquals(false, messages().single().get("read"))
        compose.click("Bob")
        compose.waitForText(text(R.string.chat_online))
        compose.passTime(500)
        assertEquals(true, messages().single().get("read"))
        val field = compose.onNodeWithText(text(R.string.chat_type_a_message))
        // Whitespace-only input must not send anything: the count stays at one.
        field.performTextInput("   "); compose.clickIcon(R.string.common_send)
        assertEquals(1, messages().size)
        // performTextReplacement overwrites the spaces still in the field.
        field.performTextReplacement("Hi Bob"); compose.clickIcon(R.string.common_send)
        compose.waitForText("Hi Bob")
        assertTrue(messages().any { it.get("senderId") == ann && it.get("text") == "Hi Bob" })
        bobSays("How are you?")
        compose.waitForText("How are you?")
        compose.passTime(500)
        // Messages that arrive while the chat is open are marked read too, so every message from
        // bob is checked.
        assertTrue(messages().filter { it.get("senderId") == bob }.all { it.get("read") == true })
        compose.clickIcon(R.string.trust_more_options); compose.click(text(R.string.trust_report))
        compose.click(TrustSafetyRepository.REPORT_REASONS[0]); compose.click(text(R.string.trust_submit_report))
        compose.waitForText(text(R.string.trust_you_won_t_see_their_profile_or_chats_again_yo))
        // Report and block documents are keyed by the reporter's uid and the reported uid, joined
        // with an underscore.
        assertEquals(TrustSafetyRepository.REPORT_REASONS[0], doc("reports", "${ann}_$bob").get("reason"))
        assertTrue(doc("blocks", "${ann}_$bob").exists())
    }

    @Test fun chatroomShowsEveryonesMessagesInOrder() {
        launchApp(); openChats()
        compose.click(text(R.string.chat_public_chatroom))
        compose.waitForText(text(R.string.chat_no_messages_yet_be_the_first_to_say_hello))
        compose.onNodeWithText(text(R.string.chat_message_the_community)).performTextInput("Hi all")
        compose.clickIcon(R.string.common_send)
        compose.waitForText("Hi all")
        // bob's message is written directly, with an empty third argument, while ann stays signed
        // in; it must appear below ann's earlier one, so the room lists oldest first.
        runBlocking { ChatRepository().sendPublicMessage(bob, "Bob", "", "Hi Ann") }
        compose.waitForText("Hi Ann")
        assertTrue(top("Hi all") < top("Hi Ann"))
        // The other account must see the same order, with ann shown as a sender.
        signIn("bob@example.com"); openChats(); compose.click(text(R.string.chat_public_chatroom))
        compose.waitForText("Hi all")
        compose.onNodeWithText("Ann").assertExists()
        assertTrue(top("Hi all") < top("Hi Ann"))
    }

    @Test fun chatIdExtraOpensTheChat() {
        bobSays("Hello Ann")
        // The chatId extra on the launch intent must open that chat directly, without going
        // through the list.
        launchApp(Intent(context, MainActivity::class.java).putExtra("chatId", chatId))
        compose.waitForText(text(R.string.chat_type_a_message))
        // 3000 ms of passed time lets the chat load its history before the earlier message is
        // asserted.
        compose.passTime(3000)
        compose.onNodeWithText("Hello Ann").assertExists()
        compose.onNodeWithText(text(R.string.chat_type_a_message)).assertExists()
    }
}
