package com.zenmevo.matches

import com.zenmevo.ui.UiText

/**
 * Defaults to loading, so the first render shows progress before results.
 */
data class SoulMatchesUiState(
    val loading: Boolean = true,
    val matches: List<SoulMatch> = emptyList(),
    val needsChapters: Boolean = false,
    val error: UiText? = null,
    val info: UiText? = null,
    val chatToOpen: String? = null,
)
