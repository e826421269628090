/*
 * Models the app-wide session as five cases: Loading, SignedOut, two holding a FirebaseUser
 * awaiting verification or a profile, and Ready with both.
 */
package com.zenmevo.auth

import com.google.firebase.auth.FirebaseUser
import com.zenmevo.data.UserProfile

/** Top‑level app session state. */
sealed class SessionState {
    data object Loading : SessionState()
    data object SignedOut : SessionState()
    data class NeedsVerification(val user: FirebaseUser) : SessionState()
    data class NeedsProfile(val user: FirebaseUser) : SessionState()
    data class Ready(val user: FirebaseUser, val profile: UserProfile) : SessionState()
}
