/*
 * One question: a numeric ID, its scenario, and answer choices.
 */
package com.zenmevo.data

data class ChapterQuestion(
    val id: Int,
    val scenario: String,
    val choices: List<Choice>
)
