/*
 * Loads a user's priority matches and starts chats with them, publishing every result as one
 * immutable screen state through a StateFlow. load fetches the user's priorities, stops with
 * hasNoPriorities when there are none, then turns matching user IDs into profiles. startChat
 * stores the returned chat ID in chatToOpen, and clearChatToOpen and clearMessages reset those
 * fields once they have been acted on.
 */
package com.zenmevo.matches

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.DiscoveryRepository
import com.zenmevo.data.PrioritiesRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State holder for the priority matches screen. Owns the priority match query and chat start. */
class PriorityMatchesViewModel(
    private val prioritiesRepository: PrioritiesRepository = PrioritiesRepository(),
    private val discoveryRepository: DiscoveryRepository = DiscoveryRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(PriorityMatchesUiState())
    val state: StateFlow<PriorityMatchesUiState> = _state.asStateFlow()

    fun load(userId: String) {
        viewModelScope.launch {
            // Clears the error and the no-priorities flag so a reload starts fresh, but keeps the
            // earlier matches on screen until new ones replace them.
            _state.update { it.copy(loading = true, error = null, hasNoPriorities = false) }
            try {
                val myPriorities = prioritiesRepository.getUserPriorities(userId)
                // A null result counts as having no priorities, so the match query is skipped and
                // the current matches stay unchanged.
                if (myPriorities == null) {
                    _state.update { it.copy(loading = false, hasNoPriorities = true) }
                    return@launch
                }
                val matchUserIds = prioritiesRepository.findPriorityMatches(userId, myPriorities)
                // When no IDs match, the profile lookup is skipped and the list becomes empty.
                val profiles = if (matchUserIds.isEmpty()) emptyList()
                else prioritiesRepository.getProfilesByIds(matchUserIds)
                _state.update { it.copy(loading = false, matches = profiles) }
            } catch (e: Exception) {
                // If the exception has no message, a fixed resource string is shown instead.
                _state.update {
                    it.copy(
                        loading = false,
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.matches_could_not_load_matches),
                    )
                }
            }
        }
    }

    /** Opens (or reuses) a chat with the matched user and queues it for navigation. */
    fun startChat(userId: String, matchUserId: String, matchName: String) {
        viewModelScope.launch {
            try {
                val chatId = discoveryRepository.createOrUpdateChatOnMatch(userId, matchUserId)
                _state.update { it.copy(chatToOpen = chatId) }
            } catch (e: Exception) {
                // loading and chatToOpen are left as they were, so only the error text changes.
                _state.update {
                    it.copy(
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.matches_could_not_start_chat),
                    )
                }
            }
        }
    }

    fun clearChatToOpen() = _state.update { it.copy(chatToOpen = null) }

    fun clearMessages() = _state.update { it.copy(error = null, info = null) }
}
