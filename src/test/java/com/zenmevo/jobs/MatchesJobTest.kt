/*
 * Tests priority picking, priority matches and soul matches under Robolectric. The user helper
 * makes a verified, completed profile and can save priorities or a chapters result straight
 * through the repositories. The user created last is the one the app runs as. Soul-match
 * expectations come from the same scoring functions the app uses, applied to the vector of the
 * answers the test plays.
 */
package com.zenmevo.jobs

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zenmevo.R
import com.zenmevo.clickIcon
import com.zenmevo.completeProfile
import com.zenmevo.data.ChaptersRepository
import com.zenmevo.data.PrioritiesRepository
import com.zenmevo.data.calculatePsychVector
import com.zenmevo.data.determineArchetype
import com.zenmevo.data.getCompatibilityReason
import com.zenmevo.data.getCompatibilityScore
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

/** Jobs 16 (priorities), 17 (priority matches) and 18 (soul matches). */
@RunWith(RobolectricTestRunner::class)
class MatchesJobTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun fresh() = startStandIns()

    /** A signed-in user with a complete profile at [sortId] (near the start) of the feed order, and the given saved choices. */
    private fun user(name: String, priorities: List<String>? = null, vector: Map<String, Double>? = null, sortId: Double = 0.0): String {
        val uid = verifiedUser("$name@example.com")
        // sortId matters only for Bob: his 1e-9 puts him after Cy's 0.0 in fetch order, so his
        // first place must come from his score.
        completeProfile(uid, name) { it.copy(randomSortId = sortId) }
        runBlocking {
            priorities?.let { PrioritiesRepository().saveUserPriorities(uid, it) }
            // The stored archetype key is derived from the vector, and no raw choices are saved.
            vector?.let { ChaptersRepository().saveGameResults(uid, determineArchetype(it).key, it, emptyList()) }
        }
        return uid
    }

    /** Opens a screen from home's bottom bar. */
    private fun openFromHome(id: Int) {
        // Waiting for the app name and passing 500 ms lets home settle before the bottom-bar icon
        // is clicked.
        compose.waitForText(text(R.string.app_name)); compose.passTime(500)
        compose.clickIcon(id)
    }

    @Test fun picksThreePrioritiesAndRefusesAFourth() {
        val uid = user("Ann")
        launchApp()
        openFromHome(R.string.discovery_priorities)
        compose.waitForText(text(R.string.priorities_what_matters_most_to_you_in_life_right_now_se))
        // Four priorities are tapped; the fourth brings the limit message and is not kept.
        listOf(R.string.priority_travel_exploration, R.string.priority_career_growth, R.string.priority_loyalty_trust,
            R.string.priority_mental_health).forEach { compose.tapAndSettle(it) }
        compose.waitForText(text(R.string.priorities_you_can_only_select_up_to_3_core_priorities))
        compose.tapAndSettle(R.string.priorities_save_my_priorities)
        compose.waitForText(text(R.string.priorities_your_priorities_are_set))
        // The saved list comes back as career, loyalty, travel, not in the tap order travel,
        // career, loyalty.
        assertEquals(listOf("career_growth", "loyalty_trust", "travel_exploration"),
            runBlocking { PrioritiesRepository().getUserPriorities(uid) })
    }

    @Test fun samePrioritiesInAnyOrderMeetAndChat() {
        // Bob has Ann's three priorities in another order and Cy shares only two, so only Bob may
        // be listed.
        user("Bob", listOf("travel_exploration", "career_growth", "loyalty_trust"))
        user("Cy", listOf("travel_exploration", "career_growth", "mental_health"))
        user("Ann", listOf("loyalty_trust", "travel_exploration", "career_growth"))
        launchApp()
        openFromHome(R.string.discovery_priorities)
        compose.tapAndSettle(R.string.priorities_view_your_priority_matches)
        // completeProfile without an age gives cards labelled 30.
        compose.waitForText("Bob, 30")
        assertTrue(compose.onAllNodesWithText("Cy", substring = true).fetchSemanticsNodes().isEmpty())
        compose.tapAndSettle(R.string.matches_start_chat)
        compose.waitForText(text(R.string.chat_say_hello_start_the_conversation))
    }

    @Test fun soulMatchesAfterPlayingBestFirst() {
        // Against the answers Ann will give, Bob (fetched second) scores best, Cy 60 or more, Dee below 60.
        val mine = calculatePsychVector(chaptersChoices("cabdbadcab"))
        // Each dimension except same moves by gap: values below 5 rise and the rest fall, so with
        // gap 1 a 3.0 becomes 4.0 and a 7.0 becomes 6.0.
        fun near(gap: Int, same: String) = mine.mapValues { (k, v) -> if (k == same) v else if (v < 5) v + gap else v - gap }
        val others = mapOf("Bob" to near(1, "values"), "Cy" to near(3, "risk"))
        user("Cy", vector = others["Cy"]); user("Bob", vector = others["Bob"], sortId = 1e-9)
        // Dee sets each dimension to an extreme: 10.0 where Ann's value is below 5, else 0.0.
        user("Dee", vector = mine.mapValues { if (it.value < 5) 10.0 else 0.0 })
        user("Ann")
        launchApp()
        openFromHome(R.string.discovery_soul_matches)
        // Ann has no chapters result yet, so soul matches asks for the journey first.
        compose.waitForText(text(R.string.matches_you_need_to_complete_the_chapters_journey_to))
        compose.tapAndSettle(R.string.chapters_begin_the_journey)
        compose.waitForText(text(R.string.discovery_play)); compose.onNodeWithText(text(R.string.discovery_play)).performClick()
        compose.playChapters("cabdbadcab")
        // Back from the result screen returns home before soul matches are reopened.
        compose.onNodeWithContentDescription(text(R.string.common_back)).performClick()
        openFromHome(R.string.discovery_soul_matches)
        compose.waitForText("Bob, 30")
        // The shown score and reason must equal what the scoring functions give; tops follows the
        // map order, Bob then Cy.
        val tops = others.map { (name, v) ->
            compose.onNodeWithText(context.getString(R.string.matches_score_match, getCompatibilityScore(mine, v))).assertExists()
            compose.onNodeWithText(getCompatibilityReason(mine, v, determineArchetype(mine), determineArchetype(v))).assertExists()
            compose.onNodeWithText("$name, 30").fetchSemanticsNode().boundsInRoot.top
        }
        // Bob's card must be above Cy's, although Cy is fetched first.
        assertTrue(tops[0] < tops[1])
        assertTrue(compose.onAllNodesWithText("Dee", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
