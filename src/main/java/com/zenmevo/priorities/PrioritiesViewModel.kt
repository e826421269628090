/*
 * Holds the screen state for choosing exactly three core priorities and publishes it through one
 * StateFlow. load fetches the user's saved list and records the user id, and save does nothing
 * until load has been called. toggle edits the working selection, capped at three, while
 * startEditing and cancelEditing reset it from the saved list. save stores the selection, then
 * looks up matches and reports their count. Repository failures become an error message, using the
 * exception text when there is one.
 */
package com.zenmevo.priorities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.PrioritiesRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PrioritiesViewModel(
    private val repository: PrioritiesRepository = PrioritiesRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(PrioritiesUiState())
    val state: StateFlow<PrioritiesUiState> = _state.asStateFlow()
    /**
     * Set only by load; save returns early while this is null.
     */
    private var userId: String? = null

    fun load(userId: String) {
        this.userId = userId
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }
            try {
                val existing = repository.getUserPriorities(userId)
                // A null result means nothing is saved yet, so the screen opens straight into
                // editing with an empty selection.
                _state.update {
                    it.copy(
                        isLoading = false,
                        existing = existing,
                        selected = existing.orEmpty(),
                        isEditing = existing == null
                    )
                }
            } catch (e: Exception) {
                _state.update { 
                    it.copy(
                        isLoading = false, 
                        errorMessage = e.message?.let(UiText::Plain) ?: UiText.Res(R.string.priorities_could_not_load_priorities)
                    )
                }
            }
        }
    }

    fun toggle(id: String) {
        _state.update { st ->
            val next = st.selected.toMutableList()
            if (next.contains(id)) {
                next.remove(id)
                st.copy(selected = next, infoMessage = null)
            } else {
                // A fourth id is refused and only a notice is set: with [a, b, c] selected,
                // toggling d leaves [a, b, c].
                if (next.size >= 3) {
                    st.copy(infoMessage = UiText.Res(R.string.priorities_you_can_only_select_up_to_3_core_priorities))
                } else {
                    next.add(id)
                    st.copy(selected = next, infoMessage = null)
                }
            }
        }
    }

    fun startEditing() {
        _state.update { st ->
            st.copy(
                isEditing = true,
                selected = st.existing.orEmpty()
            )
        }
    }

    fun cancelEditing() {
        // Editing stays on when nothing is saved, since there is no saved list to show instead.
        _state.update { st ->
            st.copy(
                isEditing = st.existing == null,
                selected = st.existing.orEmpty(),
                infoMessage = null
            )
        }
    }

    fun save() {
        val uid = userId ?: return
        // The selection is read before the coroutine starts, so later toggles do not change what
        // gets stored.
        val sel = state.value.selected
        // Only a full set of three is saved; any other size returns without a message.
        if (sel.size != 3) return

        viewModelScope.launch {
            // matchCount is cleared so an old count is not shown while saving or after a failed
            // save.
            _state.update { it.copy(isSaving = true, errorMessage = null, infoMessage = null, matchCount = null) }
            try {
                repository.saveUserPriorities(userId = uid, priorities = sel)
                val matches = repository.findPriorityMatches(uid, sel)
                // existing is stored sorted, while selected keeps the order the user picked.
                _state.update {
                    it.copy(
                        isSaving = false,
                        existing = sel.sorted(),
                        isEditing = false,
                        infoMessage = if (matches.isNotEmpty()) {
                            UiText.Res(R.string.priorities_priorities_saved_you_have_new_match_es, matches.size)
                        } else {
                            UiText.Res(R.string.priorities_priorities_saved_we_ll_notify_you_when_we_fin)
                        },
                        matchCount = matches.size
                    )
                }
            } catch (e: Exception) {
                _state.update { 
                    it.copy(
                        isSaving = false, 
                        errorMessage = e.message?.let(UiText::Plain) ?: UiText.Res(R.string.priorities_could_not_save_priorities)
                    )
                }
            }
        }
    }

    /**
     * Clears both notices and leaves the loading and saving flags untouched.
     */
    fun clearMessages() {
        _state.update { it.copy(errorMessage = null, infoMessage = null) }
    }
}
