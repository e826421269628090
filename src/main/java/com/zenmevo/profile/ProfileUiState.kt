package com.zenmevo.profile

import com.zenmevo.data.UserProfile
import com.zenmevo.ui.UiText

/**
 * Default state is loading with no profile; saving and uploadingPhoto are independent flags.
 */
data class ProfileUiState(
    val profile: UserProfile? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val uploadingPhoto: Boolean = false,
    val error: UiText? = null,
    val info: UiText? = null,
    // Mensuraciones en enteros; null si no hay valor.
    val heightCm: Int? = null,
    val weightKg: Int? = null,
)
