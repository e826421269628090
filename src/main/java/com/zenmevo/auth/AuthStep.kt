/*
 * Renders the final wizard step and its per-method forms. AuthStep chooses from method: null lists
 * every AuthMethod as a button, Email and Phone hand off to the private forms, and Google shows a
 * single button. The forms read field values from AuthUiState and send each edit straight back
 * through view model setters, so the text fields keep no state of their own. A non-null
 * pendingAction marks the step busy, which disables the submit buttons and shows a progress bar.
 * Error and message banners appear beneath the form.
 */
package com.zenmevo.auth

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmevo.R
import com.zenmevo.data.normalizePhoneNumber

/**
 * Last wizard step: lists the sign-in methods, or the chosen method's form. Back collapses the
 * form; the footer switches between sign-up and sign-in.
 */
@Composable
internal fun AuthStep(
    state: AuthUiState,
    viewModel: AuthViewModel,
    activity: ComponentActivity,
    context: Context,
    method: AuthMethod?,
    onMethodSelected: (AuthMethod) -> Unit,
    onBack: () -> Unit,
    onSwitchToSignIn: () -> Unit,
    onSwitchToSignUp: () -> Unit,
) {
    // Any pending action counts as busy. The submit-type buttons are disabled while it lasts; the
    // method buttons, back and the mode switch stay enabled.
    val busy = state.pendingAction != null
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StepTitle(
            stringResource(if (state.isSignUp) R.string.auth_wizard_create_an_account else R.string.auth_wizard_sign_in_to_your_account)
        )
        when (method) {
            null -> {
                Text(
                    stringResource(
                        if (state.isSignUp) R.string.auth_wizard_choose_how_to_create_your_account
                        else R.string.auth_wizard_choose_how_to_sign_in
                    )
                )
                // One button per enum entry, in declaration order. The exhaustive when means a new
                // AuthMethod will not compile until it gets a label.
                AuthMethod.entries.forEach { m ->
                    val label = when (m) {
                        AuthMethod.Email -> R.string.auth_wizard_continue_with_email
                        AuthMethod.Google -> R.string.auth_wizard_continue_with_google
                        AuthMethod.Phone -> R.string.auth_continue_with_phone
                    }
                    OutlinedButton(onClick = { onMethodSelected(m) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
                }
            }
            // Both forms take busy so they can disable their own submit buttons.
            AuthMethod.Email -> EmailForm(state, viewModel, busy)
            AuthMethod.Phone -> PhoneForm(state, viewModel, activity, busy)
            AuthMethod.Google -> {
                Text(stringResource(R.string.auth_wizard_google_sign_in_explainer))
                // Google sign-in is given the Context, not the activity, and this branch shows no
                // input fields.
                Button(onClick = { viewModel.signInWithGoogle(context) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.auth_google))
                }
            }
        }
        // Progress and banners sit under the form, next to the button that was tapped, and a new
        // banner is scrolled into view.
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Remembered so the same requester stays attached to the banner column across
        // recompositions.
        val banners = remember { BringIntoViewRequester() }
        // Both banners can show at once, error first.
        if (state.error != null || state.message != null) {
            Column(Modifier.bringIntoViewRequester(banners), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                state.error?.let { MessageBanner(it.asString(), isError = true) }
                state.message?.let { MessageBanner(it.asString(), isError = false) }
            }
        }
        // Keyed on both values, so a new error or message re-runs the scroll and an unchanged one
        // does not. The effect runs after composition, when the requester is already attached.
        LaunchedEffect(state.error, state.message) { if (state.error != null || state.message != null) banners.bringIntoView() }
        // The same onBack runs in both cases; only the label changes, depending on whether a
        // method is open.
        TextButton(onClick = onBack) {
            Text(stringResource(if (method != null) R.string.auth_wizard_use_a_different_method else R.string.common_back))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is measured first, so the question wraps instead of squeezing it.
            Text(
                stringResource(if (state.isSignUp) R.string.auth_already_have_an_account else R.string.auth_don_t_have_an_account),
                modifier = Modifier.weight(1f, fill = false),
            )
            // The callback follows the label: in sign-up mode the button offers sign-in, and the
            // reverse in sign-in mode.
            TextButton(onClick = if (state.isSignUp) onSwitchToSignIn else onSwitchToSignUp) {
                Text(stringResource(if (state.isSignUp) R.string.auth_sign_in else R.string.auth_sign_up))
            }
        }
        // The agreement note shows only for sign-in, since sign-up goes through its own Policies
        // step.
        if (!state.isSignUp) {
            Text(
                stringResource(R.string.auth_by_signing_in_you_agree_to_our_terms_and_priv),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Email and password fields bound to the view model, a password hint in sign-up mode, a submit
 * button and, in sign-in mode, a forgot-password link. submitEmail is wired the same way in both
 * modes.
 */
@Composable
private fun EmailForm(state: AuthUiState, viewModel: AuthViewModel, busy: Boolean) {
    // Saveable, so the reveal toggle survives rotation. It starts hidden whenever the form enters
    // composition.
    var showPassword by rememberSaveable { mutableStateOf(false) }
    OutlinedTextField(
        value = state.email,
        onValueChange = viewModel::setEmail,
        label = { Text(stringResource(R.string.auth_email)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth(),
    )
    // The toggle only swaps the display transformation; the value held in state.password is
    // unchanged.
    OutlinedTextField(
        value = state.password,
        onValueChange = viewModel::setPassword,
        label = { Text(stringResource(R.string.fields_password)) },
        singleLine = true,
        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { showPassword = !showPassword }) {
                // The icon and its description name the action a tap will take: while the password
                // is visible, it offers to hide it.
                Icon(
                    if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = stringResource(if (showPassword) R.string.fields_hide_password else R.string.fields_show_password),
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
    // The requirement hint is text only; this form runs no check on the password.
    if (state.isSignUp) {
        Text(
            stringResource(R.string.auth_at_least_8_characters_with_a_lowercase_letter),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Disabled while busy, so a second tap cannot start another request while one is pending.
    Button(onClick = viewModel::submitEmail, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(if (state.isSignUp) R.string.auth_sign_up else R.string.auth_sign_in))
    }
    // Forgot password is offered only in sign-in mode and is also disabled while busy.
    if (!state.isSignUp) {
        TextButton(onClick = viewModel::forgotPassword, enabled = !busy) { Text(stringResource(R.string.auth_forgot_password)) }
    }
}

/**
 * Two phases, switched by state.codeSent: first number entry with a send button, then code entry
 * with verify, resend and change-number actions. Only send and resend take the activity.
 */
@Composable
private fun PhoneForm(state: AuthUiState, viewModel: AuthViewModel, activity: ComponentActivity, busy: Boolean) {
    if (!state.codeSent) {
        Text(stringResource(R.string.auth_we_ll_text_you_a_6_digit_code_to_sign_in_stan))
        OutlinedTextField(
            value = state.phoneNumber,
            onValueChange = viewModel::setPhoneNumber,
            label = { Text(stringResource(R.string.auth_phone_number)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { viewModel.sendPhoneCode(activity) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_send_code))
        }
    } else {
        // The number is shown after normalizePhoneNumber rather than exactly as typed.
        Text(stringResource(R.string.auth_enter_the_6_digit_code_sent_to, normalizePhoneNumber(state.phoneNumber)))
        // NumberPassword asks for a numeric keyboard. No visual transformation is set, so the
        // digits stay visible.
        OutlinedTextField(
            value = state.phoneCode,
            onValueChange = viewModel::setPhoneCode,
            label = { Text(stringResource(R.string.auth_6_digit_code)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        // Verify and resend share the busy guard, so only one of them can start while a request is
        // pending.
        Button(onClick = viewModel::verifyPhoneCode, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_verify_code))
        }
        Row {
            TextButton(onClick = { viewModel.resendPhoneCode(activity) }, enabled = !busy) { Text(stringResource(R.string.auth_resend_code)) }
            // Change number has no busy guard, so it stays tappable while a send or verify is
            // pending.
            TextButton(onClick = viewModel::changePhoneNumber) { Text(stringResource(R.string.auth_change_number)) }
        }
    }
}
