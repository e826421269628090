/*
 * Supplies the content for the home route. On each composition it reads the current session value
 * and lets ReadyOrLoading choose what to show, building discovery content from the `Ready` state.
 */
package com.zenmevo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zenmevo.auth.SessionState

/**
 * Hands the current session to ReadyOrLoading, with the discovery content
 * for the `Ready` case.
 */
internal class HomeRouteContent(
    private val session: State<SessionState>,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // `scope` and `entry` are unused here. A new DiscoveryRouteContent is built on each call
        // and shares this instance's controller and `lastNavAt`.
        ReadyOrLoading(session.value) { ready ->
            DiscoveryRouteContent(navController, lastNavAt)(ready)
        }
    }
}
