/*
 * Keeps the settings screen's state in one StateFlow and moves user preferences between the UI and
 * several repositories. load must run first: it records the user id that saving and unblocking
 * need, sets the preferences and the saved baseline, then fills the blocked list. Edits either
 * wait for a 500 ms debounced autosave or save at once, and both paths end in persist, which skips
 * values equal to the last saved ones. Deleting the account and unblocking a user report progress
 * and failures through the same state.
 */
package com.zenmevo.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.AccountRepository
import com.zenmevo.data.PreferencesRepository
import com.zenmevo.data.ProfileRepository
import com.zenmevo.data.TrustSafetyRepository
import com.zenmevo.data.UserPreferences
import com.zenmevo.ui.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val repository: PreferencesRepository = PreferencesRepository(),
    private val accountRepository: AccountRepository = AccountRepository(),
    private val trustSafetyRepository: TrustSafetyRepository = TrustSafetyRepository(),
    private val profileRepository: ProfileRepository = ProfileRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    private var autosaveJob: Job? = null
    /**
     * Baseline set by load and by each successful persist; persist compares against it to skip
     * unchanged writes and to spot a change of showDonationAmount.
     */
    private var lastSavedPrefs: UserPreferences? = null
    /**
     * Null until load runs; persist and unblockUser return without doing anything while it is
     * null.
     */
    private var userId: String? = null

    fun load(userId: String) {
        this.userId = userId
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            try {
                val prefs = repository.getOrCreatePreferences(userId)
                lastSavedPrefs = prefs
                _state.update { it.copy(isLoading = false, prefs = prefs) }
            } catch (e: Exception) {
                _state.update {
                    // A non-null exception message is shown as plain text; otherwise the fixed
                    // resource string is used. The other handlers below follow the same pattern.
                    it.copy(isLoading = false, error = e.message?.let { message -> UiText.Plain(message) }
                        ?: UiText.Res(R.string.settings_could_not_load_settings))
                }
            }
            // Blocked users load even if preferences failed; a failure falls back to an empty list.
            val blocked = runCatching { trustSafetyRepository.getBlockedUsers(userId) }
                .getOrDefault(emptyList())
            _state.update { it.copy(blockedUsers = blocked) }
        }
    }

    /** Generic setter: applies a change and schedules autosave. */
    fun updatePrefs(transform: (UserPreferences) -> UserPreferences) {
        _state.update { s ->
            val cur = s.prefs ?: return@update s
            s.copy(prefs = transform(cur))
        }
        scheduleAutosave()
    }

    /** Discrete toggle save — skips the debounce window. */
    fun updatePrefsAndSave(transform: (UserPreferences) -> UserPreferences) {
        val cur = _state.value.prefs ?: return
        val next = transform(cur)
        _state.update { it.copy(prefs = next) }
        persistNow(next)
    }

    private fun scheduleAutosave() {
        // Cancelling the pending job restarts the window, so three edits 100 ms apart give one
        // save of the latest state, 500 ms after the last edit.
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            delay(500)
            // Reads the state when the timer fires, not the value from the edit that scheduled it.
            _state.value.prefs?.let { persist(it) }
        }
    }

    private fun persistNow(prefs: UserPreferences) {
        // A pending debounced save is dropped, since this save already carries the newest
        // preferences.
        autosaveJob?.cancel()
        viewModelScope.launch { persist(prefs) }
    }

    private suspend fun persist(prefs: UserPreferences) {
        val id = userId ?: return
        if (prefs == lastSavedPrefs) return // skip persisting if nothing actually changed
        _state.update { it.copy(isSaving = true, error = null) }
        try {
            repository.savePreferences(id, prefs)
            // Other users read the switch from the profile, so a change is copied there.
            if (prefs.showDonationAmount != lastSavedPrefs?.showDonationAmount) {
                profileRepository.updateProfile(id, mapOf("showDonationAmount" to prefs.showDonationAmount))
            }
            // The baseline only moves on success, so after a failed save the same preferences are
            // written again on the next persist.
            lastSavedPrefs = prefs
            _state.update { it.copy(isSaving = false) }
        } catch (e: CancellationException) {
            // A newer edit cancelled this save; that edit's own save follows.
            _state.update { it.copy(isSaving = false) }
            // Rethrowing lets the coroutine finish as cancelled instead of treating cancellation
            // as a save error.
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(isSaving = false, error = e.message?.let { message -> UiText.Plain(message) }
                    ?: UiText.Res(R.string.settings_could_not_save_settings))
            }
        }
    }

    /** Deletes the account. The [onSuccess] callback runs once the deletion succeeded. */
    fun deleteAccount(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.update { it.copy(isDeleting = true, error = null, notice = null) }
            try {
                accountRepository.deleteAccount()
                _state.update { it.copy(isDeleting = false) }
                // Runs only after the repository call returned without throwing, once isDeleting
                // is cleared.
                onSuccess()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        isDeleting = false,
                        error = e.message?.let { message -> UiText.Plain(message) }
                            ?: UiText.Res(R.string.settings_could_not_delete_account),
                    )
                }
            }
        }
    }

    /** Removes a user from the blocked list. */
    fun unblockUser(blockedId: String) {
        val id = userId ?: return
        viewModelScope.launch {
            try {
                trustSafetyRepository.unblockUser(id, blockedId)
                _state.update { s ->
                    s.copy(blockedUsers = s.blockedUsers.filterNot { it.userId == blockedId })
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(error = e.message?.let { message -> UiText.Plain(message) }
                        ?: UiText.Res(R.string.settings_could_not_unblock_this_user))
                }
            }
        }
    }

    fun clearMessages() {
        _state.update { it.copy(error = null, notice = null) }
    }
}
