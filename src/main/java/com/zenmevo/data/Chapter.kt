package com.zenmevo.data

// ---------------------------------------------------------------------------
// Models
// ---------------------------------------------------------------------------

data class Chapter(
    val phaseId: String,
    val title: String,
    val subtitle: String,
    val questions: List<ChapterQuestion>
)
