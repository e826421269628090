/*
 * Profile-edit destination: it holds the session, view model, nav controller and shared navigation
 * timestamp, and shows the profile editor only for a Ready session, with a spinner otherwise.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState
import com.zenmevo.auth.SessionViewModel

/**
 * lastNavAt is the same state object LalitaNavHost hands every route, passed unchanged to
 * ProfileRouteContent.
 */
internal class ProfileEditRoute(
    private val sessionState: State<SessionState>,
    private val sessionViewModel: SessionViewModel,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    /**
     * scope and backStackEntry are not read; they match the (this, it) call shape in NavHost.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading sessionState.value during composition makes this route recompose on each session
        // change, building a new ProfileRouteContent each time.
        ReadyOrLoading(
            current = sessionState.value,
            content = { ready -> ProfileRouteContent(sessionViewModel, navController, lastNavAt)(ready) }
        )
    }
}
