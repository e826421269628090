/*
 * Shows a Compose screen for a signed-in Firebase user whose email is not yet verified, plus a
 * small coloured banner for status text. VerifyEmailScreen owns the screen state (message, error,
 * busy flag and sign-out dialog flag) and passes each value with a setter lambda into
 * VerifyEmailCardContent, so the card reads and changes state that lives here. Sign-out always
 * goes through a confirmation dialog before onSignOut runs. MessageBanner draws one line of text
 * styled as either an error or an info notice.
 */
package com.zenmevo.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser
import com.zenmevo.R
import com.zenmevo.data.AuthRepository
import com.zenmevo.ui.UiText
import com.zenmevo.ui.components.SignOutConfirmDialog

@Composable
fun VerifyEmailScreen(
    user: FirebaseUser,
    onVerified: () -> Unit,
    onSignOut: () -> Unit,
) {
    // This scope is tied to the composition and is handed to the card, so coroutines launched from
    // it are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember keeps one AuthRepository across recompositions; without it a new instance would be
    // built on every recomposition.
    val authRepository = remember { AuthRepository() }

    // A null value means no notice is shown; message and error are held apart so the card can set
    // or clear each one on its own.
    var message by remember { mutableStateOf<UiText?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }
    var busy by remember { mutableStateOf(false) }

    var showSignOutDialog by remember { mutableStateOf(false) }

    // stringResource works only during composition, so the text is resolved here and passed down
    // ready for use from click handlers or coroutines.
    val notVerifiedText = stringResource(R.string.auth_not_verified_yet_please_tap_the_link_in_the_e)
    val verificationResentText = stringResource(R.string.auth_verification_email_sent_again)
    // The state starts false and is flipped to true once by LaunchedEffect(Unit), so
    // AnimatedVisibility sees a change and plays its enter animation on first display; starting at
    // true would skip it.
    val contentVisible = remember { MutableTransitionState(false) }
    LaunchedEffect(Unit) { contentVisible.targetState = true }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Sign-out stands out: a round background behind the icon
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                IconButton(onClick = { showSignOutDialog = true }) {
                    Icon(Icons.Filled.Logout, contentDescription = stringResource(R.string.auth_sign_out))
                }
            }
        }

        // weight(1f) gives this column all the height left below the sign-out row, so the card
        // sits centred in that space.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The slide offset is a quarter of the card's height: a 400 px card starts 100 px
            // lower and rises while fading in over 500 ms.
            AnimatedVisibility(visibleState = contentVisible, enter = fadeIn(animationSpec = tween(500)) + slideInVertically(animationSpec = tween(500)) { it / 4 }) {
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)) {
                    VerifyEmailCardContent(
                        user = user,
                        scope = scope,
                        authRepository = authRepository,
                        onVerified = onVerified,
                        notVerifiedText = notVerifiedText,
                        verificationResentText = verificationResentText,
                        error = error,
                        onErrorChange = { error = it },
                        message = message,
                        onMessageChange = { message = it },
                        busy = busy,
                        onBusyChange = { busy = it },
                        onShowSignOutDialogChange = { showSignOutDialog = it }
                    )
                }
            }
        }
    }

    // The dialog is declared outside the Column so it does not take up layout space; confirming
    // clears the flag before calling onSignOut.
    if (showSignOutDialog) {
        SignOutConfirmDialog(
            onDismiss = { showSignOutDialog = false },
            onConfirm = { showSignOutDialog = false; onSignOut() }
        )
    }
}

/**
 * Picks the error or primary container colour from the theme by isError; the icon has no content
 * description because the text carries the meaning.
 */
@Composable
internal fun MessageBanner(text: String, isError: Boolean) {
    val shape = RoundedCornerShape(12.dp)
    val container = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = container) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // One tint is shared by the icon and the text so both use the on-colour that matches
            // the chosen container.
            val tint = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
            Icon(imageVector = if (isError) Icons.Filled.ErrorOutline else Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            Text(text = text, color = tint, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
