/*
 * Lays out the opening wizard steps and the title they share. Both steps are stateless: every
 * choice, including the agreement checkbox, goes out through callbacks, and the caller keeps the
 * state and moves between steps. PoliciesStep only lets the user continue once the caller's
 * agreeToTerms flag is true.
 */
package com.zenmevo.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmevo.R

/** First wizard step: new (sign up) or returning (sign in). */
@Composable
internal fun ChooseStep(onSignUp: () -> Unit, onSignIn: () -> Unit) {
    // Steps are stacked with 12dp gaps; the caller supplies any outer padding.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each step starts with the shared bold title.
        StepTitle(stringResource(R.string.auth_wizard_are_you_new_or_returning))
        // Sign up is the filled, primary button; sign in is outlined below it.
        Button(onClick = onSignUp, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.auth_wizard_i_m_new_here)) }
        OutlinedButton(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.auth_wizard_i_already_have_an_account))
        }
        // The age notice is only displayed; this step does no age check.
        Text(
            stringResource(R.string.auth_18_plus_only),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Sign-up only: the terms and privacy policy, which must be agreed to before continuing. */
@Composable
internal fun PoliciesStep(
    agreeToTerms: Boolean,
    onAgreeChange: (Boolean) -> Unit,
    onShowTerms: () -> Unit,
    onShowPrivacy: () -> Unit,
    onBack: () -> Unit,
    onContinue: () -> Unit,
) {
    // Uses the same 12dp vertical rhythm as ChooseStep.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Title for the agreement step.
        StepTitle(stringResource(R.string.auth_wizard_before_you_join))
        // Short prompt asking the user to read both documents.
        Text(stringResource(R.string.auth_wizard_please_read_our_terms_and_privacy_policy))
        // Both documents open through callbacks; this step doesn't display them itself.
        Row {
            // Shows the terms through the caller's callback.
            TextButton(onClick = onShowTerms) { Text(stringResource(R.string.auth_terms)) }
            // Shows the privacy policy through the caller's callback.
            TextButton(onClick = onShowPrivacy) { Text(stringResource(R.string.settings_privacy_policy)) }
        }
        // The whole row toggles, so its text is the checkbox's label.
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(value = agreeToTerms, role = Role.Checkbox, onValueChange = onAgreeChange),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null handler leaves the checkbox purely visual, so a tap is handled once, by the
            // row's toggleable, and not twice.
            Checkbox(checked = agreeToTerms, onCheckedChange = null)
            // This text is part of the toggleable row, so tapping it flips the agreement too.
            Text(stringResource(R.string.auth_i_agree_to_the_terms_and_privacy_policy))
        }
        // Notice that agreement applies to every sign-up method, shown in smaller muted text.
        Text(
            stringResource(R.string.auth_signing_up_including_with_google_or_phone_req),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Back and Continue sit at opposite ends of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Back is never disabled, so the user can leave without agreeing.
            TextButton(onClick = onBack) { Text(stringResource(R.string.common_back)) }
            // Agreement is the only gate: onContinue can't fire until the caller has set
            // agreeToTerms to true.
            Button(onClick = onContinue, enabled = agreeToTerms) { Text(stringResource(R.string.auth_wizard_continue)) }
        }
    }
}

/**
 * The bold titleLarge heading used at the top of each wizard step.
 */
@Composable
internal fun StepTitle(text: String) {
    // Same style as the verify card's title, so the auth screens match.
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}
