/*
 * Holds one chat screen's state in a single StateFlow that every method updates through copy, so
 * each action changes only its own fields. load must run first: it sets the chat, user and
 * other-party ids that blockOther and reportOther read, and those two return silently before it.
 * load launches one coroutine that fills the header, marks messages read, attaches the live
 * listener and then collects presence. send, blockOther and reportOther each launch their own
 * coroutine and put a failure's message, or a fallback string, into the error field.
 */
package com.zenmevo.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.ListenerRegistration
import com.zenmevo.R
import com.zenmevo.data.ChatRepository
import com.zenmevo.data.PresenceManager
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns one chat: its live thread plus the header's other-party identity,
 * presence, and the block/report actions. Also marks incoming messages read
 * and observes the other party's presence while the thread is open.
 */
class ChatViewModel(
    private val chatRepository: ChatRepository = ChatRepository(),
    private val trustSafetyRepository: TrustSafetyRepository = TrustSafetyRepository(),
) : ViewModel() {

    /**
     * Set only inside the coroutine that load launches, after the header fetch and the first
     * mark-read call, so it stays null until those finish. It is removed on a chat switch and in
     * onCleared.
     */
    private var listener: ListenerRegistration? = null
    private var loadJob: Job? = null
    private var loadedChatId: String? = null
    private var otherId: String? = null
    private var userId: String? = null

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** Opens the chat: resolves the other party, starts the live message
     *  listener, marks received messages read, and tracks presence. */
    fun load(userId: String, chatId: String) {
        // Repeated calls for the same chat, for example load("u1","c1") twice, return here, so the
        // listener and presence collection are not restarted.
        if (loadedChatId == chatId) return
        loadedChatId = chatId
        this.userId = userId
        listener?.remove()
        // The previous chat's coroutine stops before it attaches a listener or reads presence.
        loadJob?.cancel()
        // Replaces the whole state instead of copying it, so the previous chat's messages, name,
        // photo, status, isBlocked and error do not carry over.
        _state.update { ChatUiState(isLoading = true) }

        // May be null; then no participant details are looked up, presence is skipped, and
        // blockOther and reportOther return early.
        val otherId = ChatRepository.getOtherParticipantId(chatId, userId)
        this.otherId = otherId
        // The support account gets a fixed identity and no presence tracking.
        val isSupport = otherId == ChatRepository.SUPPORT_AGENT_ID

        loadJob = viewModelScope.launch {
            // Header identity from the chat's participant details.
            try {
                val chat = chatRepository.getChat(chatId)
                val details = otherId?.let { chat?.participantDetails?.get(it) }
                _state.update {
                    it.copy(
                        name = if (isSupport) "Helpdesk" else details?.name ?: "User",
                        photo = if (isSupport) "https://firebasestorage.googleapis.com/v0/b/YOUR_STORAGE_BUCKET/o/support_agent_profile_picture.png?alt=media" else details?.primaryPhoto,
                        isSupport = isSupport,
                    )
                }
            } catch (e: Exception) {
                // The fallback sets no photo, and the state was reset above, so the header shows
                // no image.
                _state.update { s -> s.copy(name = if (isSupport) "Helpdesk" else "User", isSupport = isSupport) }
            }

            // A failure here is ignored, so the listener is still attached.
            runCatching { chatRepository.markMessagesAsRead(chatId, userId) }
            ensureActive()

            listener = chatRepository.listenToMessages(
                chatId = chatId,
                onUpdate = { messages ->
                    _state.update { it.copy(isLoading = false, messages = messages) }
                    if (messages.any { it.senderId != userId && !it.read }) {
                        // Runs on every snapshot that still holds an unread message from someone
                        // else, so messages that arrive while the chat is open get marked read
                        // too; each such snapshot launches its own call.
                        viewModelScope.launch { runCatching { chatRepository.markMessagesAsRead(chatId, userId) } }
                    }
                },
                onError = { e ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = e.message?.let(UiText::Plain)
                                ?: UiText.Res(R.string.chat_could_not_load_messages),
                        )
                    }
                },
            )

            // collect suspends for as long as the presence flow runs, so it has to stay the last
            // step; code placed after it would not run while the chat is open.
            if (!isSupport && otherId != null) {
                PresenceManager.observeStatus(otherId).collect { status ->
                    _state.update { it.copy(status = status) }
                }
            }
        }
    }

    fun send(userId: String, chatId: String, text: String) {
        val trimmed = text.trim()
        // Whitespace-only input such as "   " trims to empty and leaves the state unchanged.
        if (trimmed.isEmpty()) return
        // Clears any earlier error; isSending goes back to false on both the success and the
        // failure path.
        _state.update { it.copy(isSending = true, error = null) }
        viewModelScope.launch {
            try {
                chatRepository.sendMessage(chatId, userId, trimmed)
                _state.update { it.copy(isSending = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isSending = false,
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.chat_could_not_send_message),
                    )
                }
            }
        }
    }

    fun blockOther() {
        val userId = userId ?: return
        val otherId = otherId ?: return
        // The support account cannot be blocked.
        if (otherId == ChatRepository.SUPPORT_AGENT_ID) return
        viewModelScope.launch {
            try {
                trustSafetyRepository.blockUser(userId, otherId)
                _state.update { it.copy(isBlocked = true) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.chat_could_not_block_this_user),
                    )
                }
            }
        }
    }

    fun reportOther(reason: String, details: String) {
        val userId = userId ?: return
        val otherId = otherId ?: return
        if (otherId == ChatRepository.SUPPORT_AGENT_ID) return
        viewModelScope.launch {
            try {
                trustSafetyRepository.reportUser(userId, otherId, reason, details)
                // A successful report also sets isBlocked, the same flag blockOther sets.
                _state.update { it.copy(isBlocked = true) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message?.let(UiText::Plain)
                            ?: UiText.Res(R.string.chat_could_not_send_the_report),
                    )
                }
            }
        }
    }

    fun clearError() { _state.update { it.copy(error = null) } }

    override fun onCleared() {
        // The coroutines end with viewModelScope, but the listener is not tied to a coroutine, so
        // it is removed here.
        listener?.remove()
        super.onCleared()
    }
}
