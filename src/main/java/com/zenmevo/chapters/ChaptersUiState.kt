/*
 * Immutable snapshot of the chapters screen, covering a previously stored archetype, the answers
 * in progress, the computed result and the save status.
 */
package com.zenmevo.chapters

import com.zenmevo.data.Archetype
import com.zenmevo.data.CHAPTERS
import com.zenmevo.data.RawChoice
import com.zenmevo.ui.UiText

data class ChaptersUiState(
    val existingArchetype: Archetype? = null,
    val existingVector: Map<String, Double>? = null,
    val playing: Boolean = false,
    val chapterIndex: Int = 0,
    val questionIndex: Int = 0,
    val answers: List<RawChoice> = emptyList(),
    val result: Archetype? = null,
    val resultVector: Map<String, Double>? = null,
    val saving: Boolean = false,
    val error: UiText? = null,
    val message: UiText? = null,
) {
    /**
     * Recomputed on each read by summing question counts over every chapter in CHAPTERS.
     */
    val totalQuestions: Int get() = CHAPTERS.sumOf { it.questions.size }
    val answeredCount: Int get() = answers.size
}
