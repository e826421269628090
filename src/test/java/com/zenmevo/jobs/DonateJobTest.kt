/*
 * Checks the donate screen: the total from the profile, the user's donation history newest first,
 * and charity search against PledgeStandInServer. The search is also checked for an error shown
 * when that server is down and for a slow search whose query is cut short. Three donations of 10
 * are seeded into allDonations with rising dates, one of them belonging to another user. For the
 * last step the pledge.api.url system property points the search at a local server that answers
 * slowly.
 */
package com.zenmevo.jobs

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import com.zenmevo.R
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.pledge.PledgeStandInServer

/** Job 19 (donate: total, history, charity search). */
@RunWith(RobolectricTestRunner::class)
class DonateJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Total and history from the stand-in, then search (waitForText lets real time pass for the background request).
    @Test fun totalHistoryAndSearch() {
        startStandIns(); PledgeStandInServer.start()
        val uid = verifiedUser("ann@example.com")
        // This user's seeded donations add up to 20, so the 35.00 on screen comes from
        // totalDonationAmount.
        completeProfile(uid, "Ann") { it.copy(totalDonationAmount = 35.0) }
        val donations = FirebaseFirestore.getInstance().collection("allDonations")
        // Dates are the same base second plus 1000, 2000 and 3000 seconds, so New Gift is newer
        // than Old Gift.
        listOf("Old Gift" to 1_000L, "New Gift" to 2_000L, "Not Mine" to 3_000L).forEach { (name, t) ->
            donations.add(mapOf("userId" to if (name == "Not Mine") "other" else uid, "amount" to 10, "currency" to "USD",
                "charityName" to name, "donationDate" to Timestamp(1_700_000_000L + t, 0), "status" to "completed")).get()
        }
        launchApp()
        compose.waitForText(text(R.string.app_name)); compose.passTime(500)
        compose.clickIcon(R.string.discovery_donate)
        compose.waitForText("35.00")
        // One scrollable node holds history and search; scrolling to Old Gift brings both gifts on
        // screen so their positions can be compared.
        val list = compose.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Old Gift"))
        val top = { name: String -> compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("New Gift") < top("Old Gift"))
        assertTrue(compose.onAllNodesWithText("Not Mine").fetchSemanticsNodes().isEmpty())
        val search = compose.onNode(hasSetTextAction())
        list.performScrollToNode(hasSetTextAction())
        search.performTextReplacement("water")
        compose.waitForText("Clear Springs Water Fund", substring = true)
        assertTrue(compose.onAllNodesWithText("Open Pages Literacy").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Clear Springs Water Fund").performClick()
        // A clicked result must start an ACTION_VIEW intent for that charity's page, read from the
        // application's started activities.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.pledge.to/organizations/c01/clear-springs-water-fund", intent.dataString)
        // A one-letter query must clear the results within 1000 ms of passed time.
        search.performTextReplacement("w")
        compose.passTime(1_000)
        assertTrue(compose.onAllNodesWithText("Clear Springs Water Fund").fetchSemanticsNodes().isEmpty())
        // Once the server is stopped, a new query must show the connection error text.
        PledgeStandInServer.stop()
        search.performTextReplacement("trees")
        compose.waitForText("Connection refused", substring = true)
        // A search still running when the query is cut short ends quietly.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                Thread.sleep(1_000)
                val body = """{"results":[]}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("pledge.api.url", "http://127.0.0.1:${slow.address.port}")
        // 600 ms lets the water search start, and the one-letter query follows while its response
        // is still pending.
        search.performTextReplacement("water"); compose.passTime(600)
        search.performTextReplacement("w")
        // The real sleep covers the server's one-second delay, so the cut-short request has
        // finished before the screen is checked.
        Thread.sleep(1_500); compose.passTime(500)
        slow.stop(0)
        // Neither a cancellation message nor the no-charities text may show.
        listOf("cancelled", text(R.string.donate_no_charities_found)).forEach {
            assertTrue(it, compose.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isEmpty())
        }
    }
}
