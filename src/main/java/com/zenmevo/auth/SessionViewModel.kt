package com.zenmevo.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseUser
import com.zenmevo.data.FcmManager
import com.zenmevo.data.PresenceManager
import com.zenmevo.data.ProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the app-wide auth/onboarding [SessionState].
 *
 * Stale-session handling: if Firebase Auth still holds a cached user that no
 * longer exists server-side, reloading it fails with
 * [FirebaseAuthInvalidUserException] and we call [FirebaseAuth.signOut].
 *
 * Profile-load handling: the profile load is bounded by
 * [PROFILE_LOAD_TIMEOUT_MS], with [SessionState.NeedsProfile] as the fallback.
 */
class SessionViewModel(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val profileRepository: ProfileRepository = ProfileRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()
    private var refreshJob: Job? = null

    private val authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
        refresh(firebaseAuth.currentUser)
    }

    init {
        // Firebase calls a newly added listener with the current user, so this also makes the
        // first move out of Loading.
        auth.addAuthStateListener(authListener)
    }

    override fun onCleared() {
        // Without removal, Firebase would keep calling refresh on a cleared ViewModel.
        auth.removeAuthStateListener(authListener)
        super.onCleared()
    }

    /**
     * (Re-)derives the session state from the given (or current) [user].
     */
    fun refresh(user: FirebaseUser? = auth.currentUser) {
        // A profile load still pending for an earlier call must not overwrite this state.
        refreshJob?.cancel()
        if (user == null) {
            _state.value = SessionState.SignedOut
            return
        }

        // A phone-linked account counts as verified even if its email is not.
        val isVerified = user.isEmailVerified || user.phoneNumber != null
        if (!isVerified) {
            _state.value = SessionState.NeedsVerification(user)
            return
        }

        refreshJob = viewModelScope.launch {
            val profile = try {
                withTimeoutOrNull(PROFILE_LOAD_TIMEOUT_MS) {
                    profileRepository.getOrCreateProfile(user.uid)
                }
            } catch (e: Exception) {
                null
            }
            ensureActive()

            if (profile != null) {
                _state.value = if (profile.isComplete)
                    SessionState.Ready(user, profile)
                else
                    SessionState.NeedsProfile(user)
                return@launch
            }

            // Profile load failed or timed out.
            // Only treat it as a stale session if Firebase Auth itself says
            // the account is gone; any other failure falls back to NeedsProfile.
            val accountGone =
                try {
                    // Reload asks the server for the account. Only
                    // FirebaseAuthInvalidUserException means it no longer exists; network or other
                    // errors keep the user signed in.
                    user.reload().await()
                    false
                } catch (e: FirebaseAuthInvalidUserException) {
                    true
                } catch (e: Exception) {
                    false
                }
            ensureActive()

            if (accountGone) {
                auth.signOut()
                _state.value = SessionState.SignedOut
            } else {
                _state.value = SessionState.NeedsProfile(user)
            }
        }
    }

    /** Signs out and transitions to [SessionState.SignedOut]. */
    fun signOut() {
        // Best-effort: detach this device's push token and flip presence
        // offline for the signed-in user.
        auth.currentUser?.uid?.let { uid ->
            viewModelScope.launch {
                // Each call is wrapped separately, so a failed token removal still lets presence
                // go offline. The uid was read before signOut below cleared the user.
                runCatching { FcmManager.removeToken(uid) }
                runCatching { PresenceManager.setOffline(uid) }
            }
        }
        auth.signOut()
        _state.value = SessionState.SignedOut
    }

    /**
     * Call AFTER the account document was deleted: signs out locally and
     * transitions to [SessionState.SignedOut] without attempting any further
     * Firestore access.
     */
    fun signOutAfterAccountDeleted() {
        // Unlike signOut, this skips the push-token and presence calls.
        auth.signOut()
        _state.value = SessionState.SignedOut
    }

    companion object {
        /**
         * 20 seconds.
         */
        private const val PROFILE_LOAD_TIMEOUT_MS = 20_000L
    }
}
