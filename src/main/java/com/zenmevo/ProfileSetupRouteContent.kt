/*
 * Supplies the content for the profile-setup route, chosen from the session value read on each
 * composition. When a profile is needed, it shows ProfileScreen for that user with a skip option.
 * Finishing calls `refresh()` on the view model, and going back to welcome calls `signOut()`.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel
import com.zenmevo.profile.ProfileScreen

/**
 * Route content that shows ProfileScreen while the session is `NeedsProfile`,
 * or a centered loader otherwise.
 */
internal class ProfileSetupRouteContent(
    private val sessionViewModel: SessionViewModel,
    private val session: State<SessionState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val state = session.value
        // The `as?` cast yields null for every other session state, which sends those states to
        // the loader branch.
        val s = state as? SessionState.NeedsProfile
        if (s != null) {
            val uid = s.user.uid
            // Both callbacks are remembered with the view model as the key, so ProfileScreen keeps
            // the same lambdas across recompositions while the view model is unchanged.
            val onRefresh = remember(sessionViewModel) { { sessionViewModel.refresh() } }
            val onSignOut = remember(sessionViewModel) { { sessionViewModel.signOut() } }
            ProfileScreen(
                uid = uid,
                showSkip = true,
                onDone = onRefresh,
                onBackToWelcome = onSignOut,
            )
        } else {
            // This branch is reached for any state that is not `NeedsProfile`.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}
