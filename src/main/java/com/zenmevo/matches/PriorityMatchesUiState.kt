package com.zenmevo.matches

import com.zenmevo.data.UserProfile
import com.zenmevo.ui.UiText

/** Everything the priority-matches screen can render, computed by the view model. */
data class PriorityMatchesUiState(
    val loading: Boolean = true,
    val hasNoPriorities: Boolean = false,
    val matches: List<UserProfile> = emptyList(),
    val error: UiText? = null,
    val info: UiText? = null,
    val chatToOpen: String? = null,
)
