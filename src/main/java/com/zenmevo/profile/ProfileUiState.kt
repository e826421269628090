package com.zenmevo.profile

import com.zenmevo.data.UserProfile
import com.zenmevo.ui.UiText

/**
 * Default state is loading with no profile; isSaving and isUploadingPhoto are independent flags.
 */
data class ProfileUiState(
    val profile: UserProfile? = null,
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isUploadingPhoto: Boolean = false,
    val error: UiText? = null,
    val message: UiText? = null,
    // Measurements in whole units; null when there is no value.
    val heightCm: Int? = null,
    val weightKg: Int? = null,
)
