/*
 * Shows the email-verification card and runs its two async actions, checking verification and
 * resending the email, in the caller's scope. Each button hands launchAction a lambda that calls a
 * repository helper, which receives three Forwarding states, for message, error and busy, in that
 * order. Every write to them reaches the screen's callbacks, so the screen owns the state and this
 * card only renders it. An error takes precedence over a message in the single banner.
 */
package com.zenmevo.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser
import com.zenmevo.R
import com.zenmevo.data.AuthRepository
import com.zenmevo.ui.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The verify screen's card: the address, the check and resend actions, their banner and the busy
 * state. An action clears both banners and sets busy; the action itself resets busy when it ends.
 */
@Composable
internal fun VerifyEmailCardContent(
    user: FirebaseUser,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    onVerified: () -> Unit,
    notVerifiedText: String,
    verificationResentText: String,
    error: UiText?,
    onErrorChange: (UiText?) -> Unit,
    message: UiText?,
    onMessageChange: (UiText?) -> Unit,
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
    onShowSignOutDialogChange: (Boolean) -> Unit,
) {
    // The actions write MutableStates; these forward each write to the screen's callbacks.
    val launchAction = { action: suspend (MutableState<UiText?>, MutableState<UiText?>, MutableState<Boolean>) -> Unit ->
        onErrorChange(null)
        onMessageChange(null)
        onBusyChange(true)
        scope.launch { action(Forwarding(null, onMessageChange), Forwarding(null, onErrorChange), Forwarding(true, onBusyChange)) }
        Unit
    }
    // Scrolls when the card doesn't fit the screen, so its buttons stay reachable.
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The title and the two explanatory lines are static apart from the address.
        Text(stringResource(R.string.auth_verify_your_email), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // A user with no email on record gets an empty string in the sentence rather than a crash.
        Text(stringResource(R.string.auth_we_sent_a_verification_email_to_please_open_i, user.email.orEmpty()))
        // A hint shown in smaller, muted text below the main instruction.
        Text(
            stringResource(R.string.auth_check_your_spam_folder_if_you_don_t_see_it),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        (error ?: message)?.let { MessageBanner(it.asString(), isError = error != null) }
        // Busy only adds the bar and disables the two action buttons; the card's layout above
        // stays the same.
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The check passes onVerified and the not-verified text through to checkEmailVerified,
        // which decides what to report.
        Button(
            onClick = {
                launchAction { m, e, b -> checkEmailVerified(authRepository, onVerified, notVerifiedText, m, e, b) }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.auth_i_ve_verified_my_email)) }
        // Resend shares the busy gate with the check, so only one of the two actions can be
        // started at a time.
        OutlinedButton(
            onClick = { launchAction { m, e, b -> resendVerificationEmail(authRepository, verificationResentText, m, e, b) } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.auth_resend_verification_email)) }
        // This button has no enabled flag, so it stays tappable while busy; it only asks the
        // screen to show its sign-out dialog.
        TextButton(onClick = { onShowSignOutDialogChange(true) }, modifier = Modifier.fillMaxWidth()) {
            // Label for the sign-out route back to the sign-in screen.
            Text(stringResource(R.string.common_back_to_sign_in))
        }
    }
}

/** A MutableState whose writes go to [onChange]. */
private class Forwarding<T>(initial: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * The setter stores first and then notifies, so a read inside onChange sees the new value;
     * every write notifies, even one that repeats the current value.
     */
    override var value: T = initial
        set(v) { field = v; onChange(v) }
    /**
     * Destructuring support: component1 reads the current value.
     */
    override fun component1(): T = value
    /**
     * The setter goes through value, so writes made through a destructured pair are forwarded too.
     */
    override fun component2(): (T) -> Unit = { value = it }
}
