/*
 * Shows the profile route for a session that is already Ready. Saving refreshes the session model
 * and then goes back, sign-out is handed to the model, and support opens "donate". Every
 * navigation step is guarded through the shared lastNavAt.
 */
package com.zenmevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel
import com.zenmevo.profile.ProfileScreen

internal class ProfileRouteContent(
    private val model: SessionViewModel,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(s: SessionState.Ready) {
        // In onProfileSaved, model.refresh() runs before popGuarded, so the reload is requested
        // before this screen is left.
        ProfileScreen(
            uid = s.user.uid,
            false,
            onProfileSaved = { model.refresh(); popGuarded(navController, lastNavAt) },
            onSignOut = { model.signOut() },
            onBack = { popGuarded(navController, lastNavAt) },
            onSupport = { navigateGuarded(navController, lastNavAt, "donate") },
        )
    }
}
