package com.zenmevo.data

/**
 * One answer option of a [ChapterQuestion]: its option id ("a".."d") and the text shown.
 */
data class Choice(
    val id: String,
    val text: String,
)
