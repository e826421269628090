/*
 * Refreshes the email-verified flag through the repository and reports the outcome into
 * caller-owned Compose state, calling onVerified only on a true result.
 */
package com.zenmevo.auth

import androidx.compose.runtime.MutableState
import com.zenmevo.data.AuthRepository
import com.zenmevo.ui.UiText

internal suspend fun checkEmailVerified(
    repository: AuthRepository,
    onVerified: () -> Unit,
    notVerifiedText: String,
    message: MutableState<UiText?>,
    error: MutableState<UiText?>,
    busy: MutableState<Boolean>,
) {
    try {
        if (repository.refreshEmailVerified()) {
            onVerified()
        } else {
            message.value = UiText.Plain(notVerifiedText)
        }
    } catch (e: Exception) {
        error.value = repository.friendlyErrorMessage(e)
    } finally {
        // Runs in finally, so busy is cleared on every outcome, including a caught exception.
        busy.value = false
    }
}
