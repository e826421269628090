/*
 * Shows the email verification screen while the session is NeedsVerification, and a centred
 * spinner for any other session state. It is invoked as a composable navigation destination that
 * reads the session state, and it forwards the refresh and sign-out actions to SessionViewModel.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel
import com.zenmevo.auth.VerifyEmailScreen

class VerifyEmailDestination(
    private val sessionViewModel: SessionViewModel,
    private val session: State<SessionState>,
) {
    /**
     * The when branches on a local snapshot of session.value, so the NeedsVerification branch can
     * smart-cast it and read its user.
     */
    @Composable
    operator fun invoke(entryScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) =
        when (val needsVerification = session.value) {
            is SessionState.NeedsVerification -> VerifyEmailScreen(
                user = needsVerification.user,
                { sessionViewModel.refresh() },
                { sessionViewModel.signOut() },
            )

            else -> {
                // Every other session state renders this full-size box with a centred spinner in
                // place of the verification screen.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
}
