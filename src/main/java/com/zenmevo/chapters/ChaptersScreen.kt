/*
 * Renders the chapters game from ChaptersViewModel's state, choosing one of three branches on each
 * recomposition: the current question while playing, the result once one exists, or else the
 * intro. Loading runs once per profile, and each tapped choice goes to answer with the user's id,
 * null for a guest, and the application context. startGame and showExistingResult are the only
 * other ways the screen drives the model, and the branch shown follows from the state they
 * produce.
 */
package com.zenmevo.chapters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.BackTopBar
import com.zenmevo.data.ARCHETYPES
import com.zenmevo.data.CHAPTERS
import com.zenmevo.data.DIMENSIONS
import com.zenmevo.data.UserProfile

/**
 * The chapters game: intro, ten questions, then the archetype result. [uid] and [profile] are
 * null for a guest, whose result stays on this device until sign-up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChaptersScreen(
    uid: String?,
    profile: UserProfile?,
    onBack: () -> Unit,
) {
    // Not a parameter: callers pass onBack as the last (trailing) argument.
    val viewModel: ChaptersViewModel = viewModel()
    // Every state change recomposes the whole screen, and the branch is chosen again from scratch.
    val state by viewModel.state.collectAsState()
    // The application context lives as long as the process, so handing it to the view model
    // doesn't keep the activity alive.
    val context = LocalContext.current.applicationContext
    // Keyed on profile, so a different profile reloads the model, while recompositions with an
    // equal one do not.
    LaunchedEffect(profile) { viewModel.load(profile) }

    // The top bar's back arrow calls onBack.
    Scaffold(
        topBar = { BackTopBar(R.string.chapters_chapters, onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors and messages are independent, so both can show at once, error first.
            state.error?.let { Text(it.asString(), color = MaterialTheme.colorScheme.error) }
            // A status message is drawn in the primary color, apart from the error.
            state.message?.let { Text(it.asString(), color = MaterialTheme.colorScheme.primary) }
            // Copied into a local so the smart cast to non-null holds inside the branch.
            val result = state.result
            // getOrNull turns an out-of-range index into null instead of throwing.
            val chapter = CHAPTERS.getOrNull(state.chapterIndex)
            // Same for the question: a bad question index also yields null.
            val question = chapter?.questions?.getOrNull(state.questionIndex)
            // All three must hold, so a game left with a bad index falls through to the result or
            // the intro and never crashes.
            if (state.playing && chapter != null && question != null) {
                // chapterIndex is zero-based and shown one-based: with three chapters, index 0
                // reads as 1 of 3.
                Text(
                    stringResource(R.string.chapters_chapter, state.chapterIndex + 1, CHAPTERS.size),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Each chapter has its own title and subtitle above the question.
                Text(chapter.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The chapter's subtitle, in body text.
                Text(chapter.subtitle, style = MaterialTheme.typography.bodyMedium)
                // answeredCount + 1 is the question on screen: after 3 answers it shows question
                // 4.
                Text(stringResource(R.string.chapters_question_of, state.answeredCount + 1, state.totalQuestions))
                // Progress counts finished answers only, so it reads 0.3 while the 4th of 10
                // questions is shown.
                LinearProgressIndicator(
                    progress = { state.answeredCount.toFloat() / state.totalQuestions },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The scenario text of the current question.
                Text(question.scenario, style = MaterialTheme.typography.titleMedium)
                // One full-width button per choice; a tap sends the choice's id, and the next
                // state decides what follows.
                question.choices.forEach { choice ->
                    OutlinedButton(
                        onClick = { viewModel.answer(choice.id, uid, context) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(choice.text) }
                }
            } else if (result != null) {
                // Result branch: reached when not playing and a result is present.
                Text(stringResource(R.string.chapters_your_archetype), style = MaterialTheme.typography.labelLarge)
                // The archetype name is tinted with the archetype's own color.
                Text(
                    result.name,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = result.color,
                )
                // The archetype's tagline and description follow its name.
                Text(result.tagline, style = MaterialTheme.typography.titleMedium)
                // The archetype's full description.
                Text(result.description)
                // Match ids are turned into archetype names; an id missing from ARCHETYPES is
                // shown as is.
                Text(
                    stringResource(
                        R.string.chapters_you_match_well_with,
                        result.matchesWith.map { ARCHETYPES[it]?.name ?: it }.joinToString(", "),
                    ),
                )
                // No vector means no score bars; a dimension missing from the vector is scored
                // 0.0.
                state.resultVector?.let { vector ->
                    DIMENSIONS.forEach { dim ->
                        val score = vector[dim] ?: 0.0
                        // The dimension gets a capital first letter and the score one decimal, in
                        // the default locale: 7.34 shows as 7.3, and the separator can be a comma.
                        Text(
                            stringResource(
                                R.string.chapters_score_out_of_10,
                                dim.replaceFirstChar { it.uppercase() },
                                "%.1f".format(score),
                            ),
                        )
                        // Scores are read on a 0 to 10 scale: 6.5 fills the bar to 0.65.
                        LinearProgressIndicator(
                            progress = { (score / 10.0).toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                            color = result.color,
                        )
                    }
                }
                // The spinner shows beside the result while it is being saved; the result itself
                // is already on screen.
                if (state.saving) CircularProgressIndicator()
                // Only guests (null uid) get the on-device note.
                if (uid == null) {
                    // The note is in small body text below the result.
                    Text(
                        stringResource(R.string.chapters_you_re_playing_as_a_guest_your_result_is_save),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Play again goes through the same startGame as the intro's buttons.
                Button(onClick = viewModel::startGame, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.chapters_play_again))
                }
            } else {
                // Intro branch: neither playing nor holding a result.
                Text(
                    stringResource(R.string.chapters_your_inner_landscape),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Short description of the journey.
                Text(stringResource(R.string.chapters_a_short_journey_through_five_chapters_answer))
                // Length summary in small text.
                Text(
                    stringResource(R.string.chapters_5_chapters_10_questions_about_3_minutes),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Copied into a local so the smart cast to non-null holds below.
                val existing = state.existingArchetype
                // With a stored archetype the intro offers viewing it or retaking; without one,
                // only beginning.
                if (existing != null) {
                    // Names the archetype already on record.
                    Text(stringResource(R.string.chapters_your_archetype_is, existing.name))
                    // Shows the stored result through showExistingResult, without replaying.
                    Button(onClick = viewModel::showExistingResult, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.chapters_view_my_result))
                    }
                    // Retaking starts a fresh game like the other start buttons.
                    OutlinedButton(onClick = viewModel::startGame, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.chapters_retake_the_journey))
                    }
                } else {
                    // First-time path: the only action is to begin.
                    Button(onClick = viewModel::startGame, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.chapters_begin_the_journey))
                    }
                }
            }
        }
    }
}
