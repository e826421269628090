/*
 * Drives the public chatroom screen through one StateFlow of ChatroomUiState. load looks up the
 * user's profile once to cache a sender name and photo URL, then registers a repository listener
 * whose updates and errors are copied into the state. send trims the text and posts it with those
 * cached fields, raising the sending flag around the call. The listener registration lives until
 * onCleared removes it.
 */
package com.zenmevo.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.ListenerRegistration
import com.zenmevo.R
import com.zenmevo.data.ChatRepository
import com.zenmevo.data.ProfileRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs the public chatroom: keeps the global message stream live and
 * sends new messages. Senders are stamped with the caller-supplied userId.
 */
class ChatroomViewModel(
    private val chatRepository: ChatRepository = ChatRepository(),
    private val profileRepository: ProfileRepository = ProfileRepository()
) : ViewModel() {

    private val _state = MutableStateFlow(ChatroomUiState())
    val state: StateFlow<ChatroomUiState> = _state.asStateFlow()

    private var listener: ListenerRegistration? = null
    /**
     * Set on the first load call and never cleared, so later calls do nothing, even with another
     * userId.
     */
    private var loadJob: Job? = null
    /**
     * Filled by load's profile lookup; send reads whatever is here at that moment, so a message
     * sent before the lookup ends carries empty sender fields.
     */
    private var senderName = ""
    private var senderPhotoUrl = ""

    fun load(userId: String) {
        // Already listening, or about to; don't attach a second listener.
        if (loadJob != null) return

        loadJob = viewModelScope.launch {
            // A failed profile lookup leaves the sender name and photo empty.
            runCatching {
                val profile = profileRepository.getOrCreateProfile(userId)
                senderName = profile.name
                // Prefers the primary photo, then the first, then an empty string; with photos [a,
                // b] and index 5, getOrNull yields null and a is used.
                senderPhotoUrl = profile.photos.getOrNull(profile.primaryPhotoIndex)
                    ?: profile.photos.firstOrNull().orEmpty()
            }

            // Runs after the profile lookup whether it succeeded or failed.
            listener = chatRepository.listenToPublicMessages(
                onUpdate = { messages ->
                    _state.update { it.copy(loading = false, messages = messages) }
                },
                onError = { e ->
                    _state.update {
                        // Keeps earlier messages; the exception's own message wins over the
                        // generic string resource.
                        it.copy(
                            loading = false,
                            error = e.message?.let { UiText.Plain(it) } ?: UiText.Res(
                                R.string.chat_could_not_load_the_chatroom
                            )
                        )
                    }
                }
            )
        }
    }

    fun send(userId: String, text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return

        // Clears any earlier error so a stale failure is not shown during the new attempt.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            try {
                chatRepository.sendPublicMessage(userId, senderName, senderPhotoUrl, trimmed)
                _state.update { it.copy(sending = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        sending = false,
                        error = e.message?.let { UiText.Plain(it) } ?: UiText.Res(R.string.chat_could_not_send_message)
                    )
                }
            }
        }
    }

    override fun onCleared() {
        listener?.remove()
        super.onCleared()
    }
}
