package com.zenmevo.settings

import com.zenmevo.data.BlockedUser
import com.zenmevo.data.UserPreferences
import com.zenmevo.ui.UiText

/**
 * Starts with isLoading true and prefs null until preferences are first read.
 */
data class SettingsUiState(
    val prefs: UserPreferences? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
    val error: UiText? = null,
    val notice: UiText? = null,
    val blockedUsers: List<BlockedUser> = emptyList(),
)
