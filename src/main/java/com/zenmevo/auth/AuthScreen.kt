/*
 * Lays out the auth wizard page: header texts, a step counter, a card whose body comes from
 * AuthScreenCardContent, a guest entry card and the terms and privacy dialogs. The wizard step,
 * chosen method and dialog flags are created here as state objects. The same objects go to the
 * card content, and this screen reads them back to number the step and to decide which dialogs to
 * show.
 */
package com.zenmevo.auth

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.settings.PrivacyPolicyDialog
import com.zenmevo.settings.TermsDialog

/**
 * The sign-in / sign-up wizard (Choose, then Policies for sign-up, then Auth), its step counter
 * and the guest entry to the chapters game. A successful sign-in changes the session,
 * which moves the app off this route.
 */
@Composable
fun AuthScreen(
    onBrowseAsGuest: () -> Unit,
    viewModel: AuthViewModel = viewModel(),
) {
    // Kept as a State, not just its value, so the card content object, built once, can read the
    // latest UI state.
    val uiState = viewModel.state.collectAsState()
    val state = uiState.value
    val context = LocalContext.current
    // The cast throws if there is no ComponentActivity; the phone form needs it to send and resend
    // codes.
    val activity = LocalActivity.current as ComponentActivity
    // rememberSaveable keeps the step and method across rotation, while the two dialog flags below
    // use remember and start closed again.
    val stepState = rememberSaveable { mutableStateOf(WizardStep.Choose) }
    val methodState = rememberSaveable { mutableStateOf<AuthMethod?>(null) }
    val showTermsState = remember { mutableStateOf(false) }
    val showPrivacyState = remember { mutableStateOf(false) }
    // Keyed on viewModel and activity only; the state objects it receives are themselves
    // remembered, so this one instance keeps seeing their updates without being rebuilt.
    val cardContent = remember(viewModel, activity) {
        AuthScreenCardContent(viewModel, activity, context, uiState, stepState, methodState, showTermsState, showPrivacyState)
    }
    // Sign-in skips Policies, so it has two steps.
    val stepCount = if (state.isSignUp) 3 else 2
    // During sign-up the steps read 1, 2 and 3 of 3. During sign-in Auth reads 2 of 2, and
    // Policies would also read 2.
    val stepNumber = when (stepState.value) {
        WizardStep.Choose -> 1
        WizardStep.Policies -> 2
        WizardStep.Auth -> stepCount
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.auth_wizard_welcome_to_lalita),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        Text(stringResource(R.string.auth_meet_safely), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            stringResource(R.string.auth_wizard_step_of, stepNumber, stepCount),
            style = MaterialTheme.typography.labelMedium,
        )
        // cardContent is invoked with the Card's ColumnScope as its receiver.
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) { cardContent(this) }
        // Tapping anywhere on this card calls onBrowseAsGuest; it does not depend on the wizard
        // step or the busy state.
        OutlinedCard(onClick = onBrowseAsGuest, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(stringResource(R.string.auth_try_chapters_banner), fontWeight = FontWeight.Bold)
                Text(
                    stringResource(R.string.auth_try_chapters_find_your_archetype_no_account_n),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Nothing in this function sets these flags to true; they are handed to the card content, and
    // dismissing a dialog only clears its flag.
    if (showTermsState.value) TermsDialog(onDismiss = { showTermsState.value = false })
    if (showPrivacyState.value) PrivacyPolicyDialog(onDismiss = { showPrivacyState.value = false })
}
