/*
 * Navigation destination for the filters screen. It passes the current session to ReadyOrLoading
 * and, for the Ready session it yields, builds FiltersRouteReady with the shared controller and
 * timestamp.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState

internal class FiltersRoute(
    private val sessionState: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading value here subscribes this composition to session changes.
        ReadyOrLoading(current = sessionState.value, content = { ready -> FiltersRouteReady(navController, lastNavAt)(ready) })
    }
}
