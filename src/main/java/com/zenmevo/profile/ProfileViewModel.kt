/*
 * Holds the profile edit form as a StateFlow and keeps it in sync with ProfileRepository. load
 * fetches or creates the profile with a timeout, splits height and weight into integer fields, and
 * records a normalized snapshot of what the store holds. Each edit updates the state and restarts
 * a 600 ms debounced autosave. The autosave validates the form, rebuilds the profile from the form
 * and sends it only when it differs from that snapshot. Photo actions call the repository
 * directly, then merge back only the photo fields, so unsaved form edits survive.
 */
package com.zenmevo.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenmevo.R
import com.zenmevo.data.ImageUtils
import com.zenmevo.data.ProfileRepository
import com.zenmevo.data.UserProfile
import com.zenmevo.data.calculateAge
import com.zenmevo.data.formatHeightCm
import com.zenmevo.data.formatWeightKg
import com.zenmevo.data.parseHeightCm
import com.zenmevo.data.parseWeightKg
import com.zenmevo.ui.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ProfileViewModel(private val repository: ProfileRepository = ProfileRepository()) : ViewModel() {
    private val _state = MutableStateFlow(ProfileUiState())
    val state = _state.asStateFlow()

    /**
     * Snapshot of the stored profile in the same shape that currentToSave builds, so an equality
     * check tells whether the form has anything new to send.
     */
    private var lastSavedProfile: UserProfile? = null
    /**
     * At most one debounced save is pending; each edit, saveNow, validateAndContinue and
     * uploadPhoto cancel it before starting their own work.
     */
    private var autosaveJob: Job? = null

    companion object {
        // Longest wait for the profile to load
        private const val PROFILE_LOAD_TIMEOUT_MS = 20_000L
    }

    fun load(userId: String) {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // A timeout yields null, which is handled below; only exceptions thrown by the
            // repository reach this catch, where the exception's message is shown if it has one.
            val loaded = try {
                withTimeoutOrNull(PROFILE_LOAD_TIMEOUT_MS) { repository.getOrCreateProfile(userId) }
            } catch (e: Exception) {
                _state.update { current ->
                    current.copy(
                        isLoading = false,
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_load_your_profile)
                    )
                }
                return@launch
            }

            if (loaded == null) {
                _state.update { current ->
                    current.copy(
                        isLoading = false,
                        error = UiText.Res(R.string.profile_could_not_load_your_profile)
                    )
                }
                return@launch
            }

            // The snapshot's strings go through the same parse and format steps that currentToSave
            // applies to heightCm and weightKg. An untouched form therefore equals
            // lastSavedProfile, and the first autosave sends nothing.
            val loadedHeight = parseHeightCm(loaded.height)
            val loadedWeight = parseWeightKg(loaded.weight)
            lastSavedProfile = loaded.copy(
                height = formatHeightCm(loadedHeight),
                weight = formatWeightKg(loadedWeight)
            )
            // The profile keeps the raw stored strings; the form edits height and weight only
            // through the separate integer fields.
            _state.update { current ->
                current.copy(
                    profile = loaded,
                    isLoading = false,
                    heightCm = loadedHeight,
                    weightKg = loadedWeight
                )
            }
        }
    }

    fun updateProfile(transform: (UserProfile) -> UserProfile) {
        // Before a profile is loaded the transform is skipped, but an autosave is still scheduled;
        // it returns at validation because there is no profile.
        _state.update { it.profile?.let { profile -> it.copy(profile = transform(profile)) } ?: it }
        scheduleAutosave()
    }

    fun setHeightCm(value: Int?) {
        _state.update { it.copy(heightCm = value) }
        scheduleAutosave()
    }

    fun setWeightKg(value: Int?) {
        _state.update { it.copy(weightKg = value) }
        scheduleAutosave()
    }

    fun clearMessages() {
        _state.update { it.copy(error = null, message = null) }
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, the name " A " trims to
     * length 1 and is reported even if the bio is also too long. A null height or weight skips its
     * range check; a height of 99 fails, while 100 and 250 pass.
     */
    private fun validate(): UiText? {
        val p = _state.value.profile ?: return UiText.Res(R.string.profile_profile_is_not_loaded_yet)
        if (p.name.trim().length < 2) return UiText.Res(R.string.profile_name_must_be_at_least_2_characters)
        if (p.bio.length > 500) return UiText.Res(R.string.profile_bio_cannot_exceed_500_characters)
        val dob = p.dateOfBirth ?: return UiText.Res(R.string.profile_date_of_birth_is_required)
        if (calculateAge(dob) < 18) return UiText.Res(R.string.profile_you_must_be_at_least_18_years_old_to_use_lali)
        if (p.photos.isEmpty()) return UiText.Res(R.string.profile_at_least_one_photo_is_required)
        _state.value.heightCm?.let {
            if (it !in 100..250) return UiText.Res(R.string.profile_height_must_be_between_and_cm, 100, 250)
        }
        _state.value.weightKg?.let {
            if (it !in 30..230) return UiText.Res(R.string.profile_weight_must_be_between_and_kg, 30, 230)
        }
        return null
    }

    /**
     * Builds the save payload by writing the form's integer height and weight back into the
     * profile's string fields.
     */
    private fun currentToSave(): UserProfile? {
        val s = _state.value
        val p = s.profile ?: return null
        return p.copy(
            height = formatHeightCm(s.heightCm),
            weight = formatWeightKg(s.weightKg)
        )
    }

    private fun scheduleAutosave() {
        // Debounce: three edits 200 ms apart cancel the first two jobs, so one save runs 600 ms
        // after the last edit.
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            delay(600)
            try {
                autosave()
            } catch (e: CancellationException) {
                // A newer edit cancelled this save; that edit's own save follows.
                throw e
            } catch (e: Exception) {
                // Errors from the save, including repository failures, are shown as the form
                // error; isSaving has already been reset inside autosave.
                _state.update { current ->
                    current.copy(
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_save_your_profile)
                    )
                }
            }
        }
    }

    /** Saves at once if anything changed. */
    fun saveNow() {
        // Cancelling the pending debounce lets this save run at once instead of after the delay.
        autosaveJob?.cancel()
        viewModelScope.launch {
            try {
                autosave()
            } catch (e: Exception) {
                _state.update { current ->
                    current.copy(
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_save_your_profile)
                    )
                }
            }
        }
    }

    private suspend fun autosave() {
        // An invalid form is skipped silently here; only validateAndContinue reports validation
        // errors to the user.
        if (validate() != null) return
        val toSave = currentToSave() ?: return
        // Nothing changed since the last successful save, so no request is made.
        if (toSave == lastSavedProfile) return
        _state.update { it.copy(isSaving = true) }
        try {
            repository.saveProfile(toSave.userId, toSave)
            // Only a successful save moves the snapshot, so after a failure the next autosave
            // retries the same data.
            lastSavedProfile = toSave
            // The form keeps edits made while the save was running; the next autosave sends them.
            _state.update { it.copy(isSaving = false) }
        } catch (e: Exception) {
            _state.update { it.copy(isSaving = false) }
            throw e
        }
    }

    fun validateAndContinue(onValid: () -> Unit) {
        // Validation runs before the coroutine starts, so an invalid form shows its error at once
        // and onValid is not called.
        val err = validate()
        if (err != null) {
            _state.update { it.copy(error = err) }
            return
        }
        viewModelScope.launch {
            try {
                autosaveJob?.cancel()
                autosave()
                // Runs only after the save succeeded or found nothing to send; a save failure goes
                // to the catch and onValid is skipped.
                onValid()
            } catch (e: Exception) {
                _state.update { current ->
                    current.copy(
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_save_your_profile)
                    )
                }
            }
        }
    }

    fun uploadPhoto(context: Context, croppedUri: Uri) {
        // The userId is taken from the profile as it stands when the call is made.
        val profile = _state.value.profile ?: return
        viewModelScope.launch {
            // Save pending changes first; a failure here is ignored
            autosaveJob?.cancel()
            runCatching { autosave() }
            _state.update { it.copy(isUploadingPhoto = true, error = null) }
            try {
                // Image compression runs on the IO dispatcher to keep it off the main thread.
                val bytes = withContext(Dispatchers.IO) {
                    ImageUtils.compressToJpeg(context, croppedUri)
                }
                val url = repository.uploadProfilePhoto(profile.userId, bytes)
                repository.addPhoto(profile.userId, url)
                // The profile is read again so the photo list matches what the repository stored
                // after the upload.
                val updated = repository.getOrCreateProfile(profile.userId)
                val normalized = updated.copy(
                    height = formatHeightCm(parseHeightCm(updated.height)),
                    weight = formatWeightKg(parseWeightKg(updated.weight))
                )
                // The snapshot is normalized the same way as in load, so later equality checks
                // against currentToSave still hold.
                lastSavedProfile = normalized
                // Only the photos are merged into the form, keeping fields edited after the
                // pre-upload save; the full fetched profile is used only if the form has none.
                _state.update { it.copy(isUploadingPhoto = false, profile = it.profile?.copy(photos = updated.photos) ?: updated, message = UiText.Res(R.string.profile_photo_added)) }
            } catch (e: Exception) {
                _state.update { it.copy(isUploadingPhoto = false, error = e.message?.let { msg -> UiText.Plain(msg) } ?: UiText.Res(R.string.profile_could_not_upload_the_photo)) }
            }
        }
    }

    fun removePhoto(photoUrl: String) {
        val profile = _state.value.profile ?: return
        // Removing the last photo is refused before any request, matching the rule in validate
        // that at least one photo is required.
        if (profile.photos.size <= 1) {
            _state.update { it.copy(error = UiText.Res(R.string.profile_at_least_one_photo_is_required)) }
            return
        }
        viewModelScope.launch {
            try {
                repository.removePhoto(profile.userId, photoUrl)
                val updated = repository.getOrCreateProfile(profile.userId)
                // The snapshot takes the fetched profile, normalized as in load, while the form
                // receives only the photo list and primary index.
                lastSavedProfile = updated.copy(
                    height = formatHeightCm(parseHeightCm(updated.height)),
                    weight = formatWeightKg(parseWeightKg(updated.weight))
                )
                // Only the stored photos are taken, so edits not yet saved stay in the form.
                _state.update { it.copy(profile = it.profile?.copy(photos = updated.photos, primaryPhotoIndex = updated.primaryPhotoIndex) ?: updated) }
            } catch (e: Exception) {
                _state.update { current ->
                    current.copy(
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_remove_the_photo)
                    )
                }
            }
        }
    }

    fun setPrimaryPhoto(index: Int) {
        val profile = _state.value.profile ?: return
        viewModelScope.launch {
            try {
                // The index goes to the repository as given; the form and the snapshot change only
                // after that call returns without throwing.
                repository.setPrimaryPhoto(profile.userId, index)
                // Only the index is applied, to the saved copy and to the form, so edits made
                // meanwhile stay and are not taken as saved.
                lastSavedProfile = lastSavedProfile?.copy(primaryPhotoIndex = index)
                _state.update { it.copy(profile = it.profile?.copy(primaryPhotoIndex = index)) }
            } catch (e: Exception) {
                _state.update { current ->
                    current.copy(
                        error = e.message?.let { UiText.Plain(it) }
                            ?: UiText.Res(R.string.profile_could_not_set_the_primary_photo)
                    )
                }
            }
        }
    }
}
