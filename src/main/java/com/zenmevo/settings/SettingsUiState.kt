package com.zenmevo.settings

import com.zenmevo.data.BlockedUser
import com.zenmevo.data.UserPreferences
import com.zenmevo.ui.UiText

/**
 * Starts with loading true and prefs null until preferences are first read.
 */
data class SettingsUiState(
    val prefs: UserPreferences? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val deleting: Boolean = false,
    val error: UiText? = null,
    val info: UiText? = null,
    val blockedUsers: List<BlockedUser> = emptyList(),
)
