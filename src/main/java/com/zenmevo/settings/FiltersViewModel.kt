/*
 * Holds the filter-preferences screen's state in one StateFlow and keeps it in step with the
 * preferences repository. load fetches or creates the user's preferences and records them as the
 * last saved copy. Edits then reach persist, which skips unchanged values, either through a 500 ms
 * debounced autosave or an immediate save. setUseLocation and clearFilters write to the repository
 * directly instead. A separate best-effort path writes the device location into the profile, and
 * load must run first because every save path returns early while userId or prefs is null.
 */
package com.zenmevo.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.LocationHelper
import com.zenmevo.data.PreferencesRepository
import com.zenmevo.data.ProfileRepository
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

class FiltersViewModel(
    private val repository: PreferencesRepository = PreferencesRepository(),
    private val profileRepository: ProfileRepository = ProfileRepository()
) : ViewModel() {
    private val _state = MutableStateFlow(FiltersUiState())
    val state: StateFlow<FiltersUiState> = _state.asStateFlow()

    /**
     * Set by load and read by every save and the location refresh; while null, saves and location
     * refreshes are skipped.
     */
    private var userId: String? = null
    /**
     * The pending debounced save; each edit cancels and replaces it, so only the last edit in a
     * burst is written.
     */
    private var autosaveJob: Job? = null
    /**
     * Last value known to be stored, used by persist to skip writes that would change nothing; set
     * only after a successful load or save.
     */
    private var lastSavedPrefs: UserPreferences? = null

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
                    it.copy(isLoading = false, error = e.message?.let(UiText::Plain)
                        ?: UiText.Res(R.string.settings_could_not_load_filters))
                }
            }
        }
    }

    /** In-memory mutation; triggers a debounced save. */
    fun updatePrefs(transform: (UserPreferences) -> UserPreferences) {
        // Before prefs has loaded the state stays as it is; the autosave is still scheduled but
        // finds no prefs and does nothing.
        _state.update { s -> s.prefs?.let { s.copy(prefs = transform(it)) } ?: s }
        scheduleAutosave()
    }

    /** In-memory mutation that persists immediately. */
    fun updatePrefsAndSave(transform: (UserPreferences) -> UserPreferences) {
        val current = _state.value.prefs ?: return
        val updated = transform(current)
        _state.update { it.copy(prefs = updated) }
        persistNow(updated)
    }

    fun saveNow() {
        val current = _state.value.prefs ?: return
        persistNow(current)
    }

    private fun scheduleAutosave() {
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            // Example: edits at 0, 200 and 400 ms cancel the first two jobs, so one save runs at
            // about 900 ms.
            delay(500)
            // Reads the state when the delay ends, not when scheduled, so the newest edit is the
            // one saved.
            _state.value.prefs?.let { persist(it) }
        }
    }

    private fun persistNow(prefs: UserPreferences) {
        // Cancelling the pending autosave stops it from starting a second save of the same edit.
        autosaveJob?.cancel()
        viewModelScope.launch { persist(prefs) }
    }

    /** Saves the preferences unless they equal the last saved ones. */
    private suspend fun persist(prefs: UserPreferences) {
        val uid = userId ?: return
        // Compares with ==, so a debounced save that follows an immediate save of the same value
        // makes no repository call.
        if (prefs == lastSavedPrefs) return
        _state.update { it.copy(isSaving = true, error = null) }
        try {
            repository.savePreferences(uid, prefs)
            // Recorded only on success, so after a failure the same value is not skipped and can
            // be saved again.
            lastSavedPrefs = prefs
            _state.update { it.copy(isSaving = false) }
        } catch (e: CancellationException) {
            // A newer edit cancelled this save; that edit's own save follows.
            _state.update { it.copy(isSaving = false) }
            // Rethrown so the coroutine still finishes as cancelled rather than as a normal
            // return.
            throw e
        } catch (e: Exception) {
            _state.update {
                it.copy(isSaving = false, error = e.message?.let(UiText::Plain)
                    ?: UiText.Res(R.string.settings_could_not_save_filters))
            }
        }
    }

    /** Updates the location flag and persists immediately. */
    fun setUseLocation(enabled: Boolean) {
        val current = _state.value.prefs ?: return
        val uid = userId ?: return
        // The stored flag is the inverse: enabling location sets discoverRegardlessOfDistance to
        // false.
        val updated = current.copy(discoverRegardlessOfDistance = !enabled)
        // This path writes without going through persist, so it saves even when the value already
        // matches lastSavedPrefs.
        autosaveJob?.cancel()
        viewModelScope.launch {
            // Prefs change only once the coroutine runs, and any earlier notice is cleared with
            // the error.
            _state.update { it.copy(prefs = updated, isSaving = true, error = null, message = null) }
            try {
                repository.savePreferences(uid, updated)
                lastSavedPrefs = updated
                _state.update { it.copy(isSaving = false) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSaving = false, error = e.message?.let(UiText::Plain)
                        ?: UiText.Res(R.string.settings_could_not_save_filters))
                }
            }
        }
    }

    /**
     * Best-effort "update my current location": reads the device's current location and
     * writes it to the profile's `location` as `{ latitude, longitude }`. A no-op (never
     * throws, never surfaces an error) when the permission is missing or no location is
     * available.
     */
    fun refreshDeviceLocation(context: Context) {
        val uid = userId ?: return
        // The permission is checked on the caller's thread; without it no coroutine is started.
        if (!LocationHelper.hasLocationPermission(context)) return
        viewModelScope.launch {
            val loc = try {
                LocationHelper.fetchCurrentLocation(context.applicationContext)
            } catch (_: Exception) {
                // A thrown error and a null location both end the coroutine without touching the
                // profile.
                null
            } ?: return@launch
            try {
                profileRepository.updateProfile(
                    uid,
                    mapOf("location" to mapOf("latitude" to loc.latitude, "longitude" to loc.longitude))
                )
            } catch (_: Exception) {
                // Best-effort: failures are ignored.
            }
        }
    }

    /** Surfaces the "location is needed for nearby matching" notice when permission is denied. */
    fun onLocationPermissionDenied() {
        // Only the message is set; prefs, error and the saving flag are left unchanged.
        _state.update {
            it.copy(
                message = UiText.Res(R.string.settings_location_access_is_needed_to_find_matches_nea),
            )
        }
    }

    /** Clears the search filters locally and persists immediately. */
    fun clearFilters() {
        val current = _state.value.prefs ?: return
        val uid = userId ?: return
        val updated = current.clearedFilters()
        autosaveJob?.cancel()
        viewModelScope.launch {
            _state.update { it.copy(prefs = updated, isSaving = true, error = null, message = null) }
            try {
                repository.savePreferences(uid, updated)
                lastSavedPrefs = updated
                // The "all filters cleared" notice is shown only after the save succeeds; a
                // failure shows the clear-specific error instead.
                _state.update { it.copy(isSaving = false, message = UiText.Res(R.string.settings_all_filters_cleared)) }
            } catch (e: Exception) {
                _state.update {
                    it.copy(isSaving = false, error = e.message?.let(UiText::Plain)
                        ?: UiText.Res(R.string.settings_could_not_clear_filters))
                }
            }
        }
    }
}
