/*
 * Renders DonateScreen for a Ready session, passing the user's uid and a back action that calls
 * popGuarded with the shared lastNavAt.
 */
package com.zenmevo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.donate.DonateScreen

internal class DonateRouteReady(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    @Composable
    operator fun invoke(ready: SessionState.Ready) {
        val uid = ready.user.uid
        // Keyed on navController, so the same lambda is kept across recompositions.
        val onBack = remember<() -> Unit>(navController) { { popGuarded(navController, lastNavAt) } }
        DonateScreen(uid, onBack)
    }
}
