package com.zenmevo.auth

import com.google.firebase.auth.FirebaseUser
import com.zenmevo.ui.UiText

/** UI‑facing auth state. */
data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val isSignUp: Boolean = true,
    val agreeToTerms: Boolean = false,
    val pendingAction: String? = null,
    val error: UiText? = null,
    val message: UiText? = null,
    val signedInUser: FirebaseUser? = null,
    val showPhone: Boolean = false,
    val phoneNumber: String = defaultPhonePrefix(),
    val phoneCode: String = "",
    val codeSent: Boolean = false,
)
