/*
 * Keeps the signed-in user's chat list in a state flow and hides chats whose other participant is
 * blocked. load resets all per-user state, then starts the blocked-user fetch, registers the live
 * chat listener and asks for a one-time backfill. The blocked fetch and every chat snapshot both
 * end in applyChats, which publishes nothing until a snapshot exists. Each newly seen other
 * participant gets one presence collector, and its statuses are merged into the state's presence
 * map.
 */
package com.zenmevo.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.ListenerRegistration
import com.zenmevo.R
import com.zenmevo.data.Chat
import com.zenmevo.data.ChatRepository
import com.zenmevo.data.DiscoveryRepository
import com.zenmevo.data.PresenceManager
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatsViewModel(
    private val chatRepository: ChatRepository = ChatRepository(),
    private val discoveryRepository: DiscoveryRepository = DiscoveryRepository(),
    private val trustSafetyRepository: TrustSafetyRepository = TrustSafetyRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(ChatsUiState())
    val state: StateFlow<ChatsUiState> = _state.asStateFlow()
    private var listener: ListenerRegistration? = null
    private var currentUserId: String? = null
    /**
     * Ids of other participants that already have a presence collector, so that repeated snapshots
     * never launch a second one for the same id.
     */
    private val observedIds = mutableSetOf<String>()
    private val presenceJobs = mutableListOf<Job>()
    private val blockedIds = mutableSetOf<String>()
    // Null until the first chat snapshot arrives.
    private var latestChats: List<Chat>? = null
    /**
     * Set once and never reset by load, so the backfill runs at most once per view model, even if
     * load is later called for another user.
     */
    private var backfillAttempted = false

    fun load(userId: String) {
        currentUserId = userId
        // Detaching the old listener first stops a previous user's snapshots from writing into the
        // state that is reset below.
        listener?.remove()
        observedIds.clear()
        presenceJobs.forEach { it.cancel() }; presenceJobs.clear()
        blockedIds.clear()
        latestChats = null
        _state.update { it.copy(isLoading = true, error = null, presence = emptyMap()) }

        viewModelScope.launch {
            val blocked = runCatching { trustSafetyRepository.getBlockedUserIds(userId) }
                .getOrDefault(emptySet())
            // A later load for another user has its own fetch.
            if (currentUserId != userId) return@launch
            blockedIds.clear(); blockedIds.addAll(blocked)
            applyChats()
        }

        listener = chatRepository.listenToChats(
            userId,
            { chats ->
                latestChats = chats
                applyChats()
                chats.forEach { chat ->
                    val otherId = ChatRepository.getOtherParticipantId(chat.id, userId)
                        ?: return@forEach
                    // The support account never gets a presence collector.
                    if (otherId == ChatRepository.SUPPORT_AGENT_ID) return@forEach
                    // add returns false when the id is already present, which skips the chat
                    // without launching another collector.
                    if (!observedIds.add(otherId)) return@forEach
                    presenceJobs += viewModelScope.launch {
                        PresenceManager.observeStatus(otherId).collect { status ->
                            _state.update { s -> s.copy(presence = s.presence + (otherId to status)) }
                        }
                    }
                }
            },
            { e ->
                _state.update {
                    // Only the loading flag and the error change here, so chats shown before the
                    // failure stay visible; a missing exception message falls back to the string
                    // resource.
                    it.copy(
                        isLoading = false,
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.chat_could_not_load_chats),
                    )
                }
            },
        )
        backfillMissingChats(userId)
    }

    private fun applyChats() {
        val uid = currentUserId ?: return
        // Loading goes on until the first snapshot, so an early blocked list shows no empty list.
        val chats = latestChats ?: return
        // Chats are hidden only when the other participant resolves, is not the support account,
        // and is blocked. Until the blocked list arrives, nothing is hidden.
        val visible = chats.filterNot { chat ->
            val otherId = ChatRepository.getOtherParticipantId(chat.id, uid)
            otherId != null &&
                otherId != ChatRepository.SUPPORT_AGENT_ID &&
                otherId in blockedIds
        }
        _state.update { it.copy(isLoading = false, chats = visible) }
    }

    private fun backfillMissingChats(userId: String) {
        if (backfillAttempted) return
        backfillAttempted = true
        viewModelScope.launch {
            // The blocked list is fetched again here; on failure it falls back to whatever
            // blockedIds holds at that moment, which is empty if the load fetch has not finished
            // yet.
            val excludedUserIds = runCatching {
                trustSafetyRepository.getBlockedUserIds(userId)
            }.getOrDefault(blockedIds)
            // A failed backfill is discarded without touching the state or the error.
            runCatching {
                discoveryRepository.backfillMissingMatchChats(userId, excludedUserIds)
            }
        }
    }

    override fun onCleared() {
        // Only the chat listener is removed here; the presence collectors run in viewModelScope.
        listener?.remove()
        super.onCleared()
    }
}
