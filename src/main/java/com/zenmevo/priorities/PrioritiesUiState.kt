package com.zenmevo.priorities

import com.zenmevo.ui.UiText

/**
 * existing is null until the user has saved priorities; selected holds the picks being edited.
 */
data class PrioritiesUiState(
    val isLoading: Boolean = true,
    val errorMessage: UiText? = null,
    val infoMessage: UiText? = null,
    val existing: List<String>? = null,
    val selected: List<String> = emptyList(),
    val isEditing: Boolean = false,
    val isSaving: Boolean = false,
    val matchCount: Int? = null,
)
