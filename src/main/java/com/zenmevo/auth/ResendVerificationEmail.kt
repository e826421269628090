/*
 * Asks the repository to resend the verification email and reports success or a friendly error
 * message through caller-owned Compose state.
 */
package com.zenmevo.auth

import androidx.compose.runtime.MutableState
import com.zenmevo.data.AuthRepository
import com.zenmevo.ui.UiText

internal suspend fun resendVerificationEmail(
    repository: AuthRepository,
    verificationResentText: String,
    message: MutableState<UiText?>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
) {
    try {
        repository.resendVerificationEmail()
        // Only reached if the resend call returned without throwing.
        message.value = UiText.Plain(verificationResentText)
    } catch (e: Exception) {
        error.value = repository.friendlyErrorMessage(e)
    } finally {
        busy.value = false
    }
}
