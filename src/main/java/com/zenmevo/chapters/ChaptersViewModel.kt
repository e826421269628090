/*
 * Runs a chaptered questionnaire and turns its answers into a psych vector and archetype. All
 * progress lives in one state flow: the current chapter and question indices, the answers so far,
 * the result and the saving, message and error flags. `load` seeds any stored result, `startGame`
 * resets progress, and `answer` walks the questions in `CHAPTERS` in order. `answer` does nothing
 * until `startGame` has set `playing`. On the final answer it shows the result at once, then saves
 * it in the background, either to the profile or on the device.
 */
package com.zenmevo.chapters

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.ARCHETYPES
import com.zenmevo.data.CHAPTERS
import com.zenmevo.data.ChaptersRepository
import com.zenmevo.data.RawChoice
import com.zenmevo.data.UserProfile
import com.zenmevo.data.calculatePsychVector
import com.zenmevo.data.determineArchetype
import com.zenmevo.data.getEffectiveVector
import com.zenmevo.ui.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChaptersViewModel(
    private val repository: ChaptersRepository = ChaptersRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(ChaptersUiState())
    val state: StateFlow<ChaptersUiState> = _state.asStateFlow()

    /** Populate from the current profile. */
    fun load(myProfile: UserProfile?) {
        val existing = myProfile?.archetype?.let { ARCHETYPES[it] }
        // A stored `psychVector` wins, otherwise it is computed from the profile; a null profile
        // leaves both fields null.
        val vector = myProfile?.psychVector ?: myProfile?.let { getEffectiveVector(it) }
        _state.update { it.copy(existingArchetype = existing, existingVector = vector) }
    }

    fun startGame() {
        _state.update {
            it.copy(
                playing = true,
                chapterIndex = 0,
                questionIndex = 0,
                answers = emptyList(),
                result = null,
                resultVector = null,
                error = null,
            )
        }
    }

    fun showExistingResult() {
        // Snapshot of the stored result, which this method copies into the visible result fields.
        val s = _state.value
        _state.update {
            it.copy(playing = false, result = s.existingArchetype, resultVector = s.existingVector)
        }
    }

    fun backToIntro() {
        _state.update { it.copy(playing = false, result = null, resultVector = null) }
    }

    /**
     * Record one answer and advance. On the final answer, compute the vector /
     * archetype and persist. [userId] is null when the user isn't signed in.
     */
    fun answer(optionId: String, userId: String?, context: Context) {
        val s = _state.value
        // Calls made while not playing, such as taps after the result appears, are dropped, as are
        // indices outside `CHAPTERS` or a chapter's questions.
        if (!s.playing) return
        val chapter = CHAPTERS.getOrNull(s.chapterIndex) ?: return
        val question = chapter.questions.getOrNull(s.questionIndex) ?: return

        val choice = RawChoice(chapter.phaseId, question.id, optionId, System.currentTimeMillis())
        val updated = s.answers + choice

        // Finishing needs both indices at their last values; with 3 chapters of 4 questions that
        // is chapterIndex 2 and questionIndex 3.
        val isLastChapter = s.chapterIndex == CHAPTERS.lastIndex
        val isLastQuestion = s.questionIndex == chapter.questions.lastIndex

        if (isLastChapter && isLastQuestion) {
            val vector = calculatePsychVector(updated)
            val archetype = determineArchetype(vector)
            // The result is shown before saving starts, and `saving` stays true until the
            // coroutine updates the state.
            _state.update {
                it.copy(
                    playing = false,
                    answers = updated,
                    result = archetype,
                    resultVector = vector,
                    saving = true,
                    error = null,
                )
            }
            // Persist: signed-in => save on the profile; guest => save the
            // result on this device and prompt them to sign up to keep it.
            viewModelScope.launch {
                try {
                    if (userId != null) {
                        repository.saveGameResults(userId, archetype.key, vector, updated)
                        // Only a profile save updates the existing fields, so `showExistingResult`
                        // later offers this result; a device save leaves them unchanged.
                        _state.update {
                            it.copy(
                                existingArchetype = archetype,
                                existingVector = vector,
                                saving = false,
                                message = UiText.Res(R.string.chapters_your_archetype_has_been_saved_to_your_profile),
                            )
                        }
                    } else {
                        repository.savePendingResult(
                            context,
                            ChaptersRepository.PendingResult(archetype.key, vector, updated),
                        )
                        _state.update {
                            it.copy(
                                saving = false,
                                message = UiText.Res(R.string.chapters_your_result_is_saved_on_this_device_sign_up_a),
                            )
                        }
                    }
                } catch (e: Exception) {
                    // The result stays visible on failure; the exception text is shown when it has
                    // one, otherwise a generic message.
                    _state.update {
                        it.copy(
                            saving = false,
                            error = e.message?.let { message -> UiText.Plain(message) }
                                ?: UiText.Res(R.string.chapters_could_not_save_your_result),
                        )
                    }
                }
            }
        } else {
            // At the last question of chapter 0 the next position is (1, 0); otherwise the chapter
            // stays the same and the question index grows by one.
            val (nextChapter, nextQuestion) = if (isLastQuestion) {
                s.chapterIndex + 1 to 0
            } else {
                s.chapterIndex to s.questionIndex + 1
            }
            _state.update {
                it.copy(chapterIndex = nextChapter, questionIndex = nextQuestion, answers = updated)
            }
        }
    }
}
