/*
 * Holds UI state for preferences: loading by default with null prefs, plus a separate saving flag
 * and optional error and message.
 */
package com.zenmevo.settings

import com.zenmevo.data.UserPreferences
import com.zenmevo.ui.UiText

data class FiltersUiState(
    val prefs: UserPreferences? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val error: UiText? = null,
    val message: UiText? = null,
)
