/*
 * Drives the chapters game through the UI under Robolectric and checks that its result lands in
 * the stored profile: once for a guest who signs up afterwards, and once for a user already signed
 * in. The top-level helpers are internal and serve other job tests too. chaptersChoices turns an
 * answer string into choices, and playChapters taps those choices in order and waits for the
 * archetype computed from them. assertProfileHolds recomputes archetype and vector from the same
 * choices and compares them with the Firestore document.
 */
package com.zenmevo.jobs

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.firestore.FirebaseFirestore
import com.zenmevo.R
import com.zenmevo.completeProfile
import com.zenmevo.data.CHAPTERS
import com.zenmevo.data.RawChoice
import com.zenmevo.data.UserProfile
import com.zenmevo.data.calculatePsychVector
import com.zenmevo.data.determineArchetype
import com.zenmevo.get
import com.zenmevo.launchApp
import com.zenmevo.passTime
import com.zenmevo.startStandIns
import com.zenmevo.tap
import com.zenmevo.text
import com.zenmevo.verifiedUser
import com.zenmevo.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Taps [id]'s text (scrolled into view) once navigation is idle, and lets the navigation it starts settle. */
internal fun ComposeTestRule.tapAndSettle(id: Int) { passTime(500); tap(id) }

/** The ten choices that [answers] (an option id a question) make. */
internal fun chaptersChoices(answers: String) = CHAPTERS.flatMap { c -> c.questions.map { c.phaseId to it.id } }
    .mapIndexed { i, (phase, question) -> RawChoice(phase, question, answers[i].toString()) }

/** From the game's intro, taps the answers' choices; waits for the archetype and returns the choices. */
internal fun ComposeTestRule.playChapters(answers: String): List<RawChoice> {
    // tapAndSettle first passes 500 ms so the navigation into the game's intro has finished before
    // the begin button is tapped.
    tapAndSettle(R.string.chapters_begin_the_journey)
    // onEach taps each choice in question order and still returns the list, so the caller gets
    // exactly what was tapped; the final wait expects the archetype name computed from those
    // choices, so a UI result that differs from the calculation ends in a timeout.
    return chaptersChoices(answers).onEach { c ->
        val question = CHAPTERS.first { it.phaseId == c.phaseId }.questions.first { it.id == c.question }
        // The option is matched by its visible text and scrolled into view before the click.
        onNodeWithText(question.choices.first { it.id == c.optionId }.text).performScrollTo().performClick()
    }.also { waitForText(determineArchetype(calculatePsychVector(it)).name) }
}

/** Jobs 8 (guest chapters game, claimed after sign-up) and 9 (chapters game signed in). */
@RunWith(RobolectricTestRunner::class)
class ChaptersJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun fresh() = startStandIns()

    private fun assertProfileHolds(uid: String, choices: List<RawChoice>) {
        // The first get fetches the document as a task; the second is the imported get extension
        // on that task.
        val doc = FirebaseFirestore.getInstance().collection("userProfiles").document(uid).get().get()
        // doc.data!! throws and fails the test when no profile document exists for uid.
        val profile = UserProfile.fromMap(uid, doc.data!!)
        val vector = calculatePsychVector(choices)
        assertEquals(determineArchetype(vector).key, profile.archetype)
        assertEquals(vector, profile.psychVector)
        // The expected choices carry no timestamp, so stored timestamps are set to null before the
        // lists are compared, order included.
        assertEquals(choices, profile.rawChoices.map { it.copy(timestamp = null) })
    }

    /**
     * A guest reaches the game from the sign-in banner; the saved-on-this-device message must
     * appear before sign-up, and after sign-up the result must be attached to the new uid.
     */
    @Test fun guestResultIsClaimedAfterSignUp() {
        launchApp()
        compose.waitForText(text(R.string.auth_try_chapters_banner))
        compose.tapAndSettle(R.string.auth_try_chapters_banner)
        val choices = compose.playChapters("cabdbadcab")
        compose.waitForText(text(R.string.chapters_your_result_is_saved_on_this_device_sign_up_a))
        val uid = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
        compose.waitForText(text(R.string.app_name))
        assertProfileHolds(uid, choices)
    }

    /**
     * The user is created and completed before launch, so the app opens signed in at home and the
     * result is written at once.
     */
    @Test fun signedInResultIsSavedAtOnce() {
        val uid = verifiedUser("ann@example.com").also { completeProfile(it, "Ann") }
        launchApp()
        compose.waitForText(text(R.string.discovery_play))
        compose.onNodeWithText(text(R.string.discovery_play)).performClick()
        val choices = compose.playChapters("ddcaabbadc")
        compose.waitForText(text(R.string.chapters_your_archetype_has_been_saved_to_your_profile))
        assertProfileHolds(uid, choices)
    }
}
