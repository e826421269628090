package com.zenmevo.settings

import com.zenmevo.data.UserPreferences
import com.zenmevo.ui.UiText

/**
 * Default state is loading with prefs null; saving is a separate flag.
 */
data class FiltersUiState(
    val prefs: UserPreferences? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: UiText? = null,
    val info: UiText? = null,
)
