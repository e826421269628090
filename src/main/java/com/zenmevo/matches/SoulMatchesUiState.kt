/*
 * Immutable screen state whose defaults describe the first render: still loading, no matches, no
 * error or info text, and no chat to open.
 */
package com.zenmevo.matches

import com.zenmevo.ui.UiText

data class SoulMatchesUiState(
    val isLoading: Boolean = true,
    val matches: List<SoulMatch> = emptyList(),
    val needsChapters: Boolean = false,
    val errorText: UiText? = null,
    val infoMessage: UiText? = null,
    val chatToOpen: String? = null,
)
